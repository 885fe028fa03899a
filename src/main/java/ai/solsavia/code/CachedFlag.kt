/*
 * Holds one nullable cache flag, hmsPushAvailable, which stays null until something assigns it.
 */
package ai.solsavia.code

internal object CachedFlag {
    var hmsPushAvailable: Boolean? = null
}
