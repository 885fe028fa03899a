/*
 * Stores the received oaid, replacing null with an empty string, then finishes the fetcher with
 * the stored callback.
 */
package ai.solsavia.code

internal class PrefetchCallback(private val callback: () -> Unit) : Function1<String?, Unit> {
    override fun invoke(oaid: String?) {
        OaidHelper.oaid = oaid ?: ""
        OaidHelper.fetcher.finish(callback)
    }
}
