/*
 * A no-argument function that, when invoked, drains PendingActions.trigger.
 */
package ai.solsavia.code

internal object ForegroundInitAction : Function0<Unit> {
    override fun invoke() {
        PendingActions.Trigger.drainActions(PendingActions.trigger)
    }
}
