/*
 * Hosts the Flutter engine and wires the native bridges onto its messenger. Workout and lap reads
 * on the health channel go to one HcReadController, each as a source plus a sink that wraps the
 * call's result. Route reads and cancels go to the route bridge, and both share one main-thread
 * coroutine scope. Lifecycle callbacks drive the coach bridge: pause means leaving, resume means
 * returned and destroy means the host is gone. Destroy also cancels pending reads and routes, and
 * route discard keys are written in onSaveInstanceState and fed back in onCreate.
 */
package app.quanelor.quanelor

import android.os.Bundle
import androidx.health.connect.client.HealthConnectClient
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope

/**
 * The Flutter host: registers the bridges and the Health Connect channel on the engine's
 * messenger, tells the coach bridge when the user leaves, comes back and when the host goes away,
 * and keeps the route consent registrations across recreation.
 */
class MainActivity : FlutterFragmentActivity() {
    private val coachInflight = CoachInflightBridge(this)
    private val healthScope = MainScope()
    private val healthReads = HcReadController(healthScope)
    private val routes = HcSharedExerciseRouteBridge(this, healthScope)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        coachInflight.register(messenger)
        NotificationTrayBridge(this).register(messenger)
        // A missing required argument makes a !! throw a NullPointerException, which the catch
        // below answers as HEALTH_FAIL with the message java.lang.NullPointerException.
        MethodChannel(messenger, HEALTH_CHANNEL).setMethodCallHandler { call, result ->
            try {
                // Each read is keyed by owner and request id. startMs and endMs are taken as
                // Number because the Flutter standard codec sends small Dart ints as Integer and
                // large ones as Long.
                when (call.method) {
                    "readWorkouts" -> healthReads.startRead(
                        call.argument<String>("owner")!!,
                        call.argument<String>("requestId")!!,
                        HcExerciseSource(
                            clientProvider = { HealthConnectClient.getOrCreate(this) },
                            sdkAvailable = { HealthConnectClient.getSdkStatus(this) == HealthConnectClient.SDK_AVAILABLE },
                            startMs = call.argument<Number>("startMs")!!.toLong(),
                            endMs = call.argument<Number>("endMs")!!.toLong(),
                        ),
                        HcChannelReadSink(result),
                    )
                    "readLaps" -> healthReads.startRead(
                        call.argument<String>("owner")!!,
                        call.argument<String>("requestId")!!,
                        HcExerciseLapSource.forDevice(this, call.argument("sessionId")!!, call.argument("origin")!!, call.argument("recordId")!!),
                        HcChannelReadSink(result),
                    )
                    "cancelRead" -> {
                        // The arguments are nullable here, with no !!. The cancel is answered null
                        // at once, and the cancelled read answers its own result with a cancelled
                        // error.
                        healthReads.cancel(call.argument("owner"), call.argument("requestId"))
                        result.success(null)
                    }
                    "readRoute" -> routes.read(call, result)
                    "cancelRoute" -> routes.cancel(call, result)
                    else -> result.notImplemented()
                }
            } catch (t: Throwable) {
                // As on the coach channel, only the exception class name reaches Dart.
                result.error("HEALTH_FAIL", t.javaClass.name, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the callbacks again for consent screens that were left open before recreation.
        // On a first launch savedInstanceState is null and is passed as it is.
        routes.restoreDiscardCallbacks(HcSharedExerciseRouteBridge.restoredDiscardKeys(savedInstanceState))
    }

    override fun onResume() {
        super.onResume()
        coachInflight.onReturned()
    }

    override fun onPause() {
        // The first sign that the user is leaving; the app is still in the foreground here.
        coachInflight.onLeaving(this)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        routes.saveDiscardKeys(outState)
    }

    override fun onDestroy() {
        // The coach bridge hears that the host is going away before in-flight reads and route
        // requests are cancelled.
        coachInflight.onHostDestroyed()
        healthReads.cancelAll()
        routes.cancelAll()
        super.onDestroy()
    }

    companion object {
        const val HEALTH_CHANNEL = "quanelor/health_connect"
    }
}
