package app.quanelor.quanelor

/**
 * State policy for the in-flight coach notification: at most one session is
 * armed or running, leaving the app starts the armed session, and returning,
 * disarming or host teardown stops the running one — immediately when its
 * service already reached the foreground, otherwise deferred until it does.
 */
class CoachInflightPolicy(private val sdkInt: Int) {

    data class Session(val key: String, val title: String, val cancelLabel: String)
    data class ArmResult(val armed: Boolean, val stop: Stop)
    enum class Stop { NONE, NOW, DEFER }

    private var armed: Session? = null
    private var runningKey: String? = null
    private var runningForeground = false
    private var pendingStopKey: String? = null

    // Keys that already ran; they never arm again. Only the most recent
    // SPENT_KEYS_MAX are kept.
    private val spentKeys = LinkedHashSet<String>()

    /**
     * A refusal leaves all state unchanged. A successful arm replaces any session armed earlier
     * without starting it.
     */
    fun arm(key: String, title: String, cancelLabel: String, canNotify: Boolean): ArmResult {
        if (
            sdkInt < MIN_SDK ||
            key.isBlank() ||
            title.isBlank() ||
            !canNotify ||
            spentKeys.contains(key) ||
            runningKey == key
        ) {
            return ArmResult(false, Stop.NONE)
        }
        // A running session is stopped before a new one is armed.
        val stop = if (runningKey != null) stopRunning() else Stop.NONE
        armed = Session(key, title, cancelLabel)
        return ArmResult(true, stop)
    }

    /** Returns the session that should start, or null when nothing was armed
     *  or the previous run has not finished stopping. */
    fun onLeaving(): Session? {
        val a = armed ?: return null
        // A deferred stop blocks a new start until the old service reports foreground, fails to
        // start or ends.
        if (runningKey != null || pendingStopKey != null) return null
        armed = null
        // The key is spent on start, not on arm, so a start that later fails still uses it up.
        remember(a.key)
        runningKey = a.key
        // Until onForeground sets this, stopping the session is deferred instead of immediate.
        runningForeground = false
        return a
    }

    fun onStartFailed(key: String) {
        if (runningKey == key) {
            runningKey = null
            runningForeground = false
        }
        if (pendingStopKey == key) pendingStopKey = null
    }

    /** True when a stop was deferred for this key, so the service must stop
     *  now. */
    fun onForeground(key: String): Boolean {
        // This is checked before runningKey because a deferred stop has already cleared
        // runningKey.
        if (pendingStopKey == key) {
            pendingStopKey = null
            return true
        }
        if (runningKey == key) runningForeground = true
        return false
    }

    fun onReturned(): Stop = stopRunning()

    /** Drops the armed session for this key and stops it if it is running. */
    fun disarm(key: String): Stop {
        if (armed?.key == key) armed = null
        return if (runningKey == key) stopRunning() else Stop.NONE
    }

    fun onHostGone(): Stop {
        armed = null
        return stopRunning()
    }

    fun onServiceEnded(key: String) {
        if (runningKey == key) {
            runningKey = null
            runningForeground = false
        }
        if (pendingStopKey == key) pendingStopKey = null
        if (armed?.key == key) armed = null
    }

    private fun stopRunning(): Stop {
        val key = runningKey ?: return Stop.NONE
        val wasForeground = runningForeground
        runningKey = null
        runningForeground = false
        // A session already in the foreground gives NOW; one not yet there gives DEFER and is
        // remembered in pendingStopKey.
        return if (wasForeground) {
            Stop.NOW
        } else {
            pendingStopKey = key
            Stop.DEFER
        }
    }

    private fun remember(key: String) {
        spentKeys.add(key)
        while (spentKeys.size > SPENT_KEYS_MAX) {
            // LinkedHashSet iterates in insertion order, so the oldest key is dropped; the 65th
            // start evicts the first key.
            spentKeys.remove(spentKeys.iterator().next())
        }
    }

    val running: String? get() = runningKey
    val armedKey: String? get() = armed?.key
    val pendingStop: String? get() = pendingStopKey

    companion object {
        const val MIN_SDK = 34
        const val SPENT_KEYS_MAX = 64
    }
}
