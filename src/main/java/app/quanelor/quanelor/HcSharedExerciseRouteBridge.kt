/*
 * Connects a Flutter method channel to Health Connect's exercise route read, including the consent
 * screen shown when a route needs per-session approval. read validates the arguments, refuses when
 * the activity is not resumed or another request holds the slot, then runs the source read on IO
 * under a timeout. A reply carrying a consent session time switches to launching the consent
 * activity, and its result is decoded by a second timed read before the request finishes. Consent
 * launchers are registered under random keys, and those keys are saved into instance state so they
 * can be re-registered after recreation.
 */
package app.quanelor.quanelor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.ClosedRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The activity supplies the lifecycle, result registry and package manager, and scope owns every
 * read job.
 */
internal class HcSharedExerciseRouteBridge(
    private val activity: ComponentActivity,
    private val scope: CoroutineScope,
) {
    /**
     * begin refusing an attempt makes read answer busy, and isCurrent drops replies for attempts
     * that are no longer active.
     */
    private val requests = HcSharedRouteRequests()
    private val routeContract by lazy { ExerciseRouteRequestContract() }
    /**
     * Non-null while a consent activity is launched, so a second consent request answers busy
     * instead of launching.
     */
    private var displayedConsentKey: String? = null
    private var receiveConsent: ((ActivityResult) -> Unit)? = null // Only reached through the launcher whose key is displayedConsentKey.
    /**
     * Holds every registry registration made here, including restored discard ones, and its keys
     * are what saveDiscardKeys persists.
     */
    private val resultLaunchers = mutableMapOf<String, ActivityResultLauncher<Intent>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val source = HcSharedExerciseRouteSource(
        sdkStatus = {
            @Suppress("DEPRECATION")
            HealthConnectClient.getSdkStatus(activity.applicationContext, LEGACY_PROVIDER)
        },
        clientProvider = {
            @Suppress("DEPRECATION")
            HealthConnectClient.getOrCreate(activity.applicationContext, LEGACY_PROVIDER)
        },
    )

    fun read(call: MethodCall, result: MethodChannel.Result) {
        // Bad arguments get a normal reply with empty points, not a channel error.
        val identity = routeIdentity(call) ?: return result.success(
            mapOf("status" to "bad_args", "points" to emptyList<Map<String, Any>>()),
        )
        val attempt = HcSharedRouteAttempt(identity) { reply ->
            result.success(reply.toWire(identity))
        }
        // This is checked before begin, so nothing has to be released.
        if (!foreground()) {
            attempt.respond(HcSharedRouteReply("cancelled"))
            return
        }
        if (!requests.begin(attempt)) {
            attempt.respond(HcSharedRouteReply("busy"))
            return
        }
        // A non-null consent session time keeps the attempt open across the consent activity
        // instead of finishing it.
        runRead(attempt, { source.read(identity) }) { reply ->
            val sessionTime = reply.consentSessionTime
            if (sessionTime == null) {
                requests.finish(attempt, reply)
            } else {
                requestConsent(attempt, sessionTime)
            }
        }
    }

    fun cancel(call: MethodCall, result: MethodChannel.Result) {
        val identity = routeIdentity(call)
        val cancelled = identity != null && requests.cancel(identity)
        // displayedConsentKey stays set, so later consent requests answer busy until the pending
        // activity returns and unregisters it.
        if (cancelled) receiveConsent = null
        result.success(cancelled)
    }

    fun cancelAll() {
        receiveConsent = null
        requests.cancel()
    }

    /**
     * Re-registering under the saved keys lets the registry deliver any pending result, and the
     * registration's own handler then unregisters it.
     */
    fun restoreDiscardCallbacks(keys: List<String>) {
        keys.forEach { key -> registerResult(key) {} }
    }

    fun saveDiscardKeys(outState: Bundle) {
        if (resultLaunchers.isNotEmpty()) {
            outState.putStringArrayList(SAVED_CONSENT_KEYS, ArrayList(resultLaunchers.keys))
        }
    }

    private fun foreground(): Boolean = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !activity.isFinishing && !activity.isDestroyed

    private fun runRead(
        attempt: HcSharedRouteAttempt,
        read: suspend () -> HcSharedRouteReply,
        onReply: (HcSharedRouteReply) -> Unit,
    ) {
        // LAZY start ensures attempt.job is assigned before the body can run.
        val job = scope.launch(Dispatchers.Main.immediate, start = CoroutineStart.LAZY) {
            val reply = try {
                withContext(Dispatchers.IO) { withTimeout(READ_TIMEOUT_MS) { read() } }
            } catch (_: TimeoutCancellationException) {
                HcSharedRouteReply("timeout")
            } catch (throwable: CancellationException) {
                // Rethrowing keeps job cancellation from being reported as read_failed.
                throw throwable
            } catch (_: SecurityException) {
                HcSharedRouteReply("permission_denied")
            } catch (_: Exception) {
                HcSharedRouteReply("read_failed")
            }
            if (requests.isCurrent(attempt)) onReply(reply)
        }
        attempt.job = job
        job.start()
    }

    private fun requestConsent(attempt: HcSharedRouteAttempt, sessionTime: ClosedRange<Instant>) {
        // The reply is busy when another consent screen is showing and cancelled when the activity
        // has left the foreground.
        if (!foreground() || displayedConsentKey != null) {
            requests.finish(attempt, HcSharedRouteReply(if (displayedConsentKey == null) "cancelled" else "busy"))
            return
        }
        val sessionId = attempt.identity.sessionId
        val key = "quanelor_hc_route_${UUID.randomUUID()}"
        try {
            val intent = trustedConsentIntent(sessionId)
            // The key check ignores results from a launch that is no longer the displayed one.
            val launcher = registerResult(key) { activityResult ->
                if (displayedConsentKey == key) receiveConsent?.invoke(activityResult)
            }
            receiveConsent = { activityResult ->
                if (requests.isCurrent(attempt)) {
                    // The consent result is decoded through the same timeout and error mapping as
                    // the first read.
                    runRead(attempt, { consentReply(activityResult, sessionId, sessionTime) }) { reply ->
                        requests.finish(attempt, reply)
                    }
                }
            }
            displayedConsentKey = key
            // If launch throws, the catches unregister the key, which also clears
            // displayedConsentKey and receiveConsent because both were set beforehand.
            launcher.launch(intent)
        } catch (_: SecurityException) {
            unregisterResult(key)
            requests.finish(attempt, HcSharedRouteReply("permission_denied"))
        } catch (_: Exception) {
            unregisterResult(key)
            requests.finish(attempt, HcSharedRouteReply("read_failed"))
        }
    }

    private fun registerResult(key: String, onResult: (ActivityResult) -> Unit): ActivityResultLauncher<Intent> {
        val launcher = activity.activityResultRegistry.register(
            key,
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            mainHandler.post { unregisterResult(key) }
            onResult(result)
        }
        resultLaunchers[key] = launcher
        return launcher
    }

    private fun unregisterResult(key: String) {
        // remove returns null for unknown keys, so repeated calls do nothing.
        resultLaunchers.remove(key)?.unregister()
        if (displayedConsentKey == key) {
            displayedConsentKey = null
            receiveConsent = null
        }
    }

    private fun trustedConsentIntent(sessionId: String): Intent {
        val intent = routeContract.createIntent(activity, sessionId)
        // Below API 34 the intent is pinned to the legacy provider package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return intent.setPackage(LEGACY_PROVIDER)
        // On API 34 and up, exactly one system-only activity guarded by READ_EXERCISE must match;
        // zero or several throw ActivityNotFoundException, which requestConsent reports as
        // read_failed.
        val resolved = activity.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY)
            .map { it.activityInfo }
            .filter { it.permission == "android.permission.health.READ_EXERCISE" }
            .singleOrNull() ?: throw ActivityNotFoundException()
        return intent.setComponent(ComponentName(resolved.packageName, resolved.name))
    }

    private fun consentReply(
        result: ActivityResult,
        sessionId: String,
        sessionTime: ClosedRange<Instant>,
    ): HcSharedRouteReply = consentRouteReply(
        approved = result.resultCode == Activity.RESULT_OK,
        sessionId = sessionId,
        sessionTime = sessionTime,
        echoedSession = {
            result.data?.getStringExtra("android.health.connect.extra.SESSION_ID")
                ?: result.data?.getStringExtra("androidx.health.connect.extra.SESSION_ID")
        },
        decodeRoute = { routeContract.parseResult(result.resultCode, result.data) },
    )

    private fun routeIdentity(call: MethodCall): HcSharedRouteIdentity? {
        val arguments = call.arguments as? Map<String, Any?> ?: return null
        val requestId = arguments["requestId"] as? String ?: return null
        val sessionId = arguments["sessionId"] as? String ?: return null
        val origin = arguments["origin"] as? String ?: return null
        // Rejecting blank ids here makes every argument failure produce the single bad_args reply.
        if (requestId.isBlank() || sessionId.isBlank() || origin.isBlank()) return null // Blank ids are rejected like missing ones.
        return HcSharedRouteIdentity(requestId, sessionId, origin)
    }

    companion object {
        private const val LEGACY_PROVIDER = "com.google.android.apps.healthdata"
        private const val READ_TIMEOUT_MS = 12_000L
        private const val SAVED_CONSENT_KEYS = "quanelor_hc_route_discard_keys"

        /**
         * Yields an empty list when there is no bundle or no saved keys.
         */
        fun restoredDiscardKeys(savedInstanceState: Bundle?): List<String> =
            savedInstanceState?.getStringArrayList(SAVED_CONSENT_KEYS).orEmpty()
    }
}
