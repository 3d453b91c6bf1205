package gr.quaratra.tv.data

import kotlinx.coroutines.CompletableDeferred

/**
 * A device asking for a handoff, known by a name and a platform, waiting on [approve] or [decline].
 */
class HandoffRequest(val device: String, val platform: String) {
    /**
     * Internal, so outside code answers only through approve or decline, each completing it at
     * most once.
     */
    internal val answer = CompletableDeferred<Boolean>()

    /**
     * Completable, not "settable": only the first answer counts, and a later one returns false
     * rather than failing.
     */
    fun approve(): Boolean = answer.complete(true)
    fun decline(): Boolean = answer.complete(false)
}
