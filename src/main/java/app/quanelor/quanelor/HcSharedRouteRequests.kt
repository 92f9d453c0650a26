package app.quanelor.quanelor

/**
 * Holds at most one in-flight workout-route read; [begin] refuses a new
 * attempt while another is still active.
 */
internal class HcSharedRouteRequests {
    private var active: HcSharedRouteAttempt? = null

    /**
     * While another attempt is in flight, this returns false and leaves the active attempt in
     * place.
     */
    fun begin(attempt: HcSharedRouteAttempt): Boolean {
        if (active != null) return false
        active = attempt
        return true
    }

    /**
     * Reference identity: a different attempt with an equal identity is not current.
     */
    fun isCurrent(attempt: HcSharedRouteAttempt): Boolean = active === attempt

    /** Responds once; a stale or duplicate completion is ignored. */
    fun finish(attempt: HcSharedRouteAttempt, reply: HcSharedRouteReply) {
        if (!isCurrent(attempt)) return
        // Cleared before responding, so a new attempt can begin from inside the respond callback.
        active = null
        attempt.respond(reply)
    }

    fun cancel(identity: HcSharedRouteIdentity? = null): Boolean {
        val current = active ?: return false
        // With no identity given, whatever attempt is active is cancelled.
        if (identity != null && current.identity != identity) return false
        // Cancel the running read first, then respond; any later completion
        // of this attempt is ignored by finish.
        current.job?.cancel()
        finish(current, HcSharedRouteReply("cancelled"))
        return true
    }
}
