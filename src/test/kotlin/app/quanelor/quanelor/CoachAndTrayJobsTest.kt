/*
 * Robolectric tests that drive a real MainActivity over the coach and tray method channels through
 * DartSide. Each test gets a freshly set-up activity, and the After step pauses, stops and
 * destroys it. Robolectric only records started services, so the tests play the system's part: a
 * pause queues the START intent, the test builds the service from it, and it idles the main looper
 * to run what the bridges posted. Each read of the shadow application's start and stop queues
 * consumes one entry.
 */
package app.quanelor.quanelor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoachAndTrayJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val host = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Records every call the native side makes to Dart on the coach channel, in dart.heard.
     */
    private val dart = DartSide(host.get()).apply { listen(CoachInflightBridge.CHANNEL) }

    @After
    fun destroyHost() {
        host.pause().stop().destroy()
    }

    /**
     * Answers the bridge's reply value: true when armed, false when refused.
     */
    private fun arm(key: String, title: String = "Coach run") =
        dart.call(CoachInflightBridge.CHANNEL, "arm", mapOf("key" to key, "title" to title, "cancelLabel" to "Stop", "channelName" to "Coach")).value

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Leaves the activity, then does the system's part: creates the service from its START intent. */
    private fun leaveAndStartService(): org.robolectric.android.controller.ServiceController<CoachInflightService> {
        host.pause()
        val start = shadowOf(app).nextStartedService
        assertEquals(CoachInflightService.ACTION_START, start.action)
        // startId 1 stands for the system's first delivery; the cancel action later arrives as
        // startId 2.
        return Robolectric.buildService(CoachInflightService::class.java, start).create().startCommand(0, 1).also { idle() }
    }

    /**
     * Consumes the next recorded stop, so each check sees only the stops issued since the previous
     * one.
     */
    private fun stopRequested(): Boolean = shadowOf(app).nextStoppedService?.component?.className == CoachInflightService::class.java.name

    private fun tray(): List<Map<*, *>> = (dart.call(NotificationTrayBridge.CHANNEL, "active").value as List<*>).map { it as Map<*, *> }

    @Test
    fun j1ArmCreatesTheChannelAndRefusesWhatCannotRun() {
        assertEquals(true, arm("j1"))
        assertEquals("Coach", notifications.getNotificationChannel(CoachInflightService.CHANNEL_ID).name)
        // A title of one space is refused like an empty one, and arming also fails while
        // notifications are off.
        assertEquals(false, arm("j1-blank", title = " "))
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, arm("j1-off"))
        shadowOf(notifications).setNotificationsEnabled(true)
        assertEquals(true, dart.call(CoachInflightBridge.CHANNEL, "disarm", mapOf("key" to "j1")).value)
        assertEquals(true, arm("j1-ran"))
        leaveAndStartService().destroy()
        idle()
        // Once the service for j1-ran has run and been destroyed, the same key cannot be armed
        // again.
        assertEquals(false, arm("j1-ran"))
    }

    @Test
    fun j2LeavingShowsTheNotificationAndComingBackStopsIt() {
        arm("j2")
        val service = leaveAndStartService()
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Coach run", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_stat_quanelor, shown.smallIcon.resId)
        assertEquals("Stop", shown.actions.single().title)
        host.resume()
        assertTrue(stopRequested())
        service.destroy()
        idle()

        // Coming back before the service reached the foreground stops it once it does.
        arm("j2-early")
        // Here the pause queues a start but resume comes before the service exists, so no stop is
        // requested yet. The stop follows only after the started service has run and the looper
        // has been idled.
        host.pause()
        val start = shadowOf(app).nextStartedService
        host.resume()
        assertNull(shadowOf(app).nextStoppedService)
        val early = Robolectric.buildService(CoachInflightService::class.java, start).create().startCommand(0, 1)
        idle()
        assertTrue(stopRequested())
        early.destroy()
        idle()
    }

    @Test
    fun j3CancelActionStopsTheServiceAndTellsDart() {
        arm("j3")
        val service = leaveAndStartService()
        // Takes the Intent wrapped in the notification action's PendingIntent and delivers it to
        // the running service as a second start command.
        val cancel = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.withIntent(cancel).startCommand(0, 2)
        idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The cancel reaches Dart exactly once, as cancelRequested carrying the key.
        assertEquals(listOf("${CoachInflightBridge.CHANNEL} cancelRequested" to mapOf("key" to "j3")), dart.heard)
        service.destroy()
    }

    @Test
    fun j4ServiceEndsItselfAtTheDeadlineAndANewKeyStartsAgain() {
        arm("j4")
        val service = leaveAndStartService()
        // Advances the main looper's clock by exactly the deadline, after which the service has
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CoachInflightService.SELF_DEADLINE_MS))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        idle()
        // The activity is still paused from the first leave, so it is resumed before the next key
        // can start a service on pause.
        host.resume()
        arm("j4-next")
        val next = leaveAndStartService()
        // Calls the foreground-service timeout callback directly; it also makes the service stop
        // itself.
        next.get().onTimeout(1, 0)
        assertTrue(shadowOf(next.get()).isStoppedBySelf)
        next.destroy()
        idle()
    }

    @Test
    fun j5ActiveListsTheTrayWithTheCoachNotification() {
        // A notification with another tag, id and channel shows that active lists the whole tray,
        // not only the coach's own notification.
        notifications.notify("other", 5, Notification.Builder(app, "misc").setSmallIcon(R.drawable.ic_stat_quanelor).setContentTitle("Other").setContentText("Hello").build())
        arm("j5")
        val service = leaveAndStartService()
        val active = tray()
        assertTrue(active.any { it["id"] == 5 && it["tag"] == "other" && it["title"] == "Other" && it["text"] == "Hello" })
        assertTrue(active.any { it["id"] == CoachInflightService.NOTIFICATION_ID && it["channelId"] == CoachInflightService.CHANNEL_ID && it["title"] == "Coach run" })
        service.destroy()
        idle()
    }

    @Test
    fun j6DeviceTimeZone() {
        assertEquals(TimeZone.getDefault().id, dart.call(NotificationTrayBridge.CHANNEL, "deviceTimeZone").value)
    }

    @Test
    fun j7CancelIfUnchangedCancelsOnlyTheSameNotification() {
        notifications.notify("t", 7, Notification.Builder(app, "misc").setSmallIcon(R.drawable.ic_stat_quanelor).build())
        // Takes the tray's own postTime so that the exact-match call below can agree with it.
        val postTime = tray().single { it["id"] == 7 }["postTime"] as Long
        fun cancel(arguments: Map<String, Any?>) = dart.call(NotificationTrayBridge.CHANNEL, "cancelIfUnchanged", arguments).value
        // A later postTime and a missing id both leave the notification posted. The exact id, tag
        // and postTime cancel it, and repeating that call then finds nothing.
        assertEquals(false, cancel(mapOf("id" to 7, "tag" to "t", "postTime" to postTime + 1)))
        assertEquals(false, cancel(mapOf("tag" to "t", "postTime" to postTime)))
        assertEquals(true, cancel(mapOf("id" to 7, "tag" to "t", "postTime" to postTime)))
        assertTrue(tray().none { it["id"] == 7 })
        assertEquals(false, cancel(mapOf("id" to 7, "tag" to "t", "postTime" to postTime)))
    }
}
