/*
 * Connects a Flutter method channel and the host activity's lifecycle to one shared
 * CoachInflightPolicy, and starts or stops CoachInflightService to carry out what the policy
 * decides. Dart arms or disarms a session by key. The host reports leaving, returning and
 * teardown, and each decision is logged as a CoachInflightTrace. Service events come back through
 * the service's static listener, update the same policy, and a user cancel is passed on to Dart as
 * "cancelRequested". register must be called first, because it installs both the channel and that
 * listener.
 */
package app.quanelor.quanelor

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class CoachInflightBridge(private val context: Context) {

    private var channel: MethodChannel? = null
    /**
     * Every bridge uses the companion's single policy, so armed and running state survives the
     * creation of a new bridge.
     */
    private val policy = sharedPolicy
    private val main = Handler(Looper.getMainLooper())

    fun register(messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, CHANNEL).also { channel = it }
        // Events are reposted to the main looper so that policy updates run there, like the
        // channel handler and lifecycle calls.
        CoachInflightService.listener = { event, key ->
            main.post { onServiceEvent(event, key) }
        }

        ch.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "arm" -> {
                        val key = call.argument<String>("key").orEmpty()
                        val title = call.argument<String>("title").orEmpty()
                        val cancel = call.argument<String>("cancelLabel").orEmpty()
                        // The notification channel name falls back to the title. canNotify also
                        // creates the channel through ensureChannel.
                        val notify = canNotify(call.argument<String>("channelName") ?: title)
                        val r = policy.arm(key, title, cancel, notify)
                        // Refusal reasons are checked in order: SDK first, then notifications,
                        // then any other policy refusal such as a blank key or title, a spent key,
                        // or the same key already running.
                        val trace = when {
                            Build.VERSION.SDK_INT < CoachInflightPolicy.MIN_SDK -> CoachInflightTrace.ARM_REFUSED_SDK
                            !notify -> CoachInflightTrace.ARM_REFUSED_NOTIFY
                            !r.armed -> CoachInflightTrace.ARM_REFUSED_POLICY
                            else -> CoachInflightTrace.ARM_ARMED
                        }
                        trace.log(context)
                        when (r.stop) {
                            CoachInflightPolicy.Stop.NOW -> CoachInflightTrace.ARM_PREV_STOP_NOW.log(context)
                            CoachInflightPolicy.Stop.DEFER -> CoachInflightTrace.ARM_PREV_STOP_DEFER.log(context)
                            CoachInflightPolicy.Stop.NONE -> Unit
                        }
                        // Arming while another session runs stops it at once only if its service
                        // is already foreground. With DEFER, the later "foreground" event performs
                        // the stop.
                        apply(r.stop)
                        result.success(r.armed)
                    }
                    "disarm" -> {
                        val s = policy.disarm(call.argument<String>("key").orEmpty())
                        when (s) {
                            CoachInflightPolicy.Stop.NOW -> CoachInflightTrace.DISARM_NOW.log(context)
                            CoachInflightPolicy.Stop.DEFER -> CoachInflightTrace.DISARM_DEFER.log(context)
                            CoachInflightPolicy.Stop.NONE -> CoachInflightTrace.DISARM_NONE.log(context)
                        }
                        apply(s)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (t: Throwable) {
                // Any throwable, including a bad argument type, reaches Dart as an error whose
                // message is only the exception class name.
                result.error("COACH_INFLIGHT_FAIL", t.javaClass.name, null)
            }
        }
    }

    fun onLeaving(activity: Activity) {
        // A null result means nothing is armed, or a previous run is still running or waiting for
        // its deferred stop. The traces below tell these cases apart.
        val s = policy.onLeaving()
        if (s == null) {
            when {
                policy.running != null -> CoachInflightTrace.LEAVE_NONE_RUNNING.log(context)
                policy.pendingStop != null -> CoachInflightTrace.LEAVE_NONE_PENDING.log(context)
                else -> CoachInflightTrace.LEAVE_NONE_UNARMED.log(context)
            }
            return
        }
        CoachInflightTrace.LEAVE_START.log(context)
        // onLeaving has already marked the key running and spent. A refused start is rolled back
        // through onStartFailed, but the key stays spent and cannot be armed again.
        try {
            activity.startForegroundService(
                Intent(activity, CoachInflightService::class.java)
                    .setAction(CoachInflightService.ACTION_START)
                    .putExtra(CoachInflightService.EXTRA_KEY, s.key)
                    .putExtra(CoachInflightService.EXTRA_TITLE, s.title)
                    .putExtra(CoachInflightService.EXTRA_CANCEL_LABEL, s.cancelLabel)
            )
        } catch (_: Exception) {
            CoachInflightTrace.LEAVE_START_REFUSED.log(context)
            policy.onStartFailed(s.key)
        }
    }

    fun onHostDestroyed() {
        val s = policy.onHostGone()
        when (s) {
            CoachInflightPolicy.Stop.NOW -> CoachInflightTrace.HOST_GONE_STOP_NOW.log(context)
            CoachInflightPolicy.Stop.DEFER -> CoachInflightTrace.HOST_GONE_STOP_DEFER.log(context)
            CoachInflightPolicy.Stop.NONE -> CoachInflightTrace.HOST_GONE_NONE.log(context)
        }
        apply(s)
    }

    fun onReturned() {
        val s = policy.onReturned()
        when (s) {
            CoachInflightPolicy.Stop.NOW -> CoachInflightTrace.RETURN_STOP_NOW.log(context)
            CoachInflightPolicy.Stop.DEFER -> CoachInflightTrace.RETURN_STOP_DEFER.log(context)
            CoachInflightPolicy.Stop.NONE -> Unit
        }
        apply(s)
    }

    /**
     * Unknown event names are logged as SERVICE_ENDED and handled as the service ending.
     */
    private fun onServiceEvent(event: String, key: String) {
        (
            when (event) {
                "foreground" -> CoachInflightTrace.SERVICE_FOREGROUND
                "cancel" -> CoachInflightTrace.SERVICE_CANCEL
                "start_failed" -> CoachInflightTrace.SERVICE_START_FAILED
                else -> CoachInflightTrace.SERVICE_ENDED
            }
            ).log(context)
        when (event) {
            "start_failed" -> policy.onStartFailed(key)
            "foreground" -> if (policy.onForeground(key)) stopService()
            "cancel" -> {
                policy.onServiceEnded(key)
                // Policy state is cleared before Dart is told, so Dart may arm a new key right
                // away.
                channel?.invokeMethod("cancelRequested", mapOf("key" to key))
            }
            else -> policy.onServiceEnded(key)
        }
    }

    /**
     * DEFER needs no action here, because onServiceEvent stops the service on its foreground
     * event.
     */
    private fun apply(stop: CoachInflightPolicy.Stop) {
        if (stop == CoachInflightPolicy.Stop.NOW) stopService()
    }

    private fun stopService() {
        try {
            // The intent carries no key, so it stops whichever instance is running. Failures are
            // ignored.
            context.stopService(Intent(context, CoachInflightService::class.java))
        } catch (_: Exception) {
        }
    }

    private fun canNotify(channelName: String): Boolean {
        if (Build.VERSION.SDK_INT < CoachInflightPolicy.MIN_SDK) return false
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Returns true only when app notifications are on and the channel's importance is not
            // NONE. A null channel counts as NONE, so it gives false.
            if (!nm.areNotificationsEnabled()) false
            else (CoachInflightService.ensureChannel(context, channelName)?.importance ?: NotificationManager.IMPORTANCE_NONE) != NotificationManager.IMPORTANCE_NONE
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        const val CHANNEL = "quanelor/coach_inflight"

        /**
         * Created lazily by the first bridge, using the device SDK level.
         */
        private val sharedPolicy by lazy { CoachInflightPolicy(Build.VERSION.SDK_INT) }
    }
}
