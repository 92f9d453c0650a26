/*
 * Drives MainActivity through one scripted session in which DartSide makes the method calls from
 * the Dart side and each reply is printed. Robolectric records started services but does not run
 * them, so the test feeds the START intent that pausing produces into a CoachInflightService it
 * builds itself. Tray and Health Connect calls then read the state the earlier steps left, so the
 * steps only work in this order.
 */
package app.quanelor.quanelor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.health.connect.client.records.ExerciseLap
import androidx.health.connect.client.units.Length
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts MainActivity under Robolectric and plays the Dart side once through its channels,
 * printing each reply. Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"])
class MainActivityExample {
    private val app = RuntimeEnvironment.getApplication()

    private fun show(what: String, reply: Any?) = println("$what -> $reply")

    /**
     * Runs the tasks queued on the main looper so far, so work the service posts has run before
     * its notification is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun playTheDartSideOnce() {
        // setup() runs onCreate through resume, so the stub activity's configureFlutterEngine has
        // registered the channels before any call.
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(host.get()).apply { listen(CoachInflightBridge.CHANNEL) }
        val coach = CoachInflightBridge.CHANNEL
        val tray = NotificationTrayBridge.CHANNEL

        show("arm {key: run-1, title: Morning run}", dart.call(coach, "arm", mapOf("key" to "run-1", "title" to "Morning run", "cancelLabel" to "Stop", "channelName" to "Coach")).value)
        // Empty title, with cancelLabel and channelName left out, to show how arm handles missing
        // arguments.
        show("arm {key: run-2, title: ''}", dart.call(coach, "arm", mapOf("key" to "run-2", "title" to "")).value)

        // The user leaves: the system's part is to create the service from the START intent.
        host.pause()
        // Takes the next intent recorded by the shadow application; it is null if pausing started
        // no service.
        val start = shadowOf(app).nextStartedService
        show("leaving starts", start.action)
        // The intent is delivered with start id 1; the tapped action below comes in as start id 2.
        val service = Robolectric.buildService(CoachInflightService::class.java, start).create().startCommand(0, 1)
        idle()
        // This is the notification given to startForeground; it is null if that was never called.
        val shown = shadowOf(service.get()).lastForegroundNotification
        show("foreground notification", "${shown.extras.getString(Notification.EXTRA_TITLE)} [${shown.actions.joinToString { it.title }}]")

        show("active", dart.call(tray, "active").value)
        show("deviceTimeZone", dart.call(tray, "deviceTimeZone").value)

        // The user taps the notification's cancel action.
        service.withIntent(shadowOf(shown.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        idle()
        show("Dart heard", dart.heard)
        service.destroy()
        idle()

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify("reminder", 42, Notification.Builder(app, "misc").setSmallIcon(R.drawable.ic_stat_quanelor).setContentTitle("Reminder").build())
        // single() throws unless exactly one active entry has id 42.
        val posted = (dart.call(tray, "active").value as List<*>).map { it as Map<*, *> }.single { it["id"] == 42 }
        // A postTime one above the posted one, then the exact value, so the two replies and the
        // next active list show which call removed it.
        show("cancelIfUnchanged {id: 42, postTime + 1}", dart.call(tray, "cancelIfUnchanged", mapOf("id" to 42, "tag" to "reminder", "postTime" to posted["postTime"] as Long + 1)).value)
        show("cancelIfUnchanged {id: 42, postTime}", dart.call(tray, "cancelIfUnchanged", mapOf("id" to 42, "tag" to "reminder", "postTime" to posted["postTime"])).value)
        show("active", dart.call(tray, "active").value)

        // Health Connect: records written into the stand-in by a watch app and a phone app.
        val health = MainActivity.HEALTH_CHANNEL
        // Two 2000 m laps, spanning at(0)–at(12) and at(12)–at(25).
        val laps = listOf(ExerciseLap(HcStore.at(0), HcStore.at(12), Length.meters(2000.0)), ExerciseLap(HcStore.at(12), HcStore.at(25), Length.meters(2000.0)))
        // The first component of write's result is the session id used by readLaps and readRoute.
        val (run) = HcStore.write("watch.app", HcStore.session(0, 30, laps, HcStore.route(5, 15, 25)), *HcStore.metrics(0, 30))
        HcStore.write("phone.app", HcStore.session(40, 50))
        host.resume()
        // The window at(0)–at(60) covers both sessions, the one from 0 to 30 and the one from 40
        // to 50.
        show("readWorkouts", HcStore.await(dart.call(health, "readWorkouts", mapOf("owner" to "history", "requestId" to "w1", "startMs" to HcStore.at(0).toEpochMilli(), "endMs" to HcStore.at(60).toEpochMilli()))))
        show("readLaps", HcStore.await(dart.call(health, "readLaps", mapOf("owner" to "laps", "requestId" to "l1", "sessionId" to run, "origin" to "watch.app", "recordId" to "rec-1"))))
        show("readRoute", HcStore.await(dart.call(health, "readRoute", mapOf("requestId" to "r1", "sessionId" to run, "origin" to "watch.app"))))

        host.pause().stop().destroy()
    }
}
