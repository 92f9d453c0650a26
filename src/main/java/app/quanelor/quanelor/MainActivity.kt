package app.quanelor.quanelor

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter host: registers the bridges on the engine's messenger and tells the coach bridge
 * when the user leaves, comes back and when the host goes away.
 */
class MainActivity : FlutterFragmentActivity() {
    private val coachInflight by lazy { CoachInflightBridge(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        coachInflight.register(messenger)
        NotificationTrayBridge(this).register(messenger)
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

    override fun onDestroy() {
        coachInflight.onHostDestroyed()
        super.onDestroy()
    }
}
