/*
 * A single-method interface that delivers an Int result and can be written as a Kotlin lambda.
 */
package ai.solsavia.code

internal fun interface IntCallback {
    fun onResult(result: Int)
}
