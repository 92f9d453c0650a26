/*
 * Robolectric tests of the Health Connect method channel from end to end. The activity runs with
 * HealthConnectClient shadowed and a fresh FakeHealthConnectClient installed as its store, while
 * DartSide plays Dart. Records are written through HcStore under different package names to
 * exercise the origin checks. await idles the main looper until a read that hopped threads
 * answers. The cases cover workout reads with metrics, lap reads, superseding and cancelling
 * reads, direct route reads, and the consent-screen route path including recreation.
 */
package app.quanelor.quanelor

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.health.connect.datatypes.ExerciseRoute as PlatformRoute
import android.os.Bundle
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseLap
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.units.Length
import app.quanelor.quanelor.HcStore.at
import app.quanelor.quanelor.HcStore.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The client library package is instrumented so the shadow can take effect on its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"])
class HealthJobsTest {
    private val channel = MainActivity.HEALTH_CHANNEL
    /**
     * Installed before the activity is built, so the host sees this test's store.
     */
    private val store = FakeHealthConnectClient().also { ShadowHealthConnectClient.client = HealthStore(it) }
    private val host = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A var because j12 recreates the activity, and its new engine needs a new DartSide.
     */
    private var dart = DartSide(host.get())

    @After
    fun destroyHost() {
        host.pause().stop().destroy()
    }

    /**
     * Asks for the window from minute 0 to minute 600.
     */
    private fun workouts(requestId: String = "w") =
        dart.call(channel, "readWorkouts", mapOf("owner" to "history", "requestId" to requestId, "startMs" to at(0).toEpochMilli(), "endMs" to at(600).toEpochMilli()))

    /**
     * sessionId may be null so the argument checks can be tested; route requests carry no owner.
     */
    private fun route(sessionId: String?, origin: String = "other.app", requestId: String = "r") =
        dart.call(channel, "readRoute", mapOf("requestId" to requestId, "sessionId" to sessionId, "origin" to origin))

    @Test
    fun j8WorkoutsReadGivesSessionsWithTheirMetrics() {
        // The first id is the session's, since the session was written first.
        val (run) = HcStore.write("watch.app", HcStore.session(0, 30), *HcStore.metrics(0, 30))
        HcStore.write("other.app", HcStore.session(100, 140))
        val reply = await(workouts()) as Map<*, *>
        assertEquals(listOf(true, 2), listOf(reply["ok"], reply["count"]))
        assertEquals(setOf("watch.app", "other.app"), (reply["sessions"] as List<*>).map { (it as Map<*, *>)["originPackage"] }.toSet())
        assertTrue((reply["optional"] as Map<*, *>).values.all { it == "granted" })
        val metrics = (reply["metrics"] as Map<*, *>)[run] as Map<*, *>
        // avgHr comes back as 136 from (120 + 151) / 2 = 135.5, and cadence averages 160 and 170
        // to 165.
        assertEquals(
            mapOf("distanceM" to 5000.0, "totalKcal" to 400.0, "activeKcal" to 300.0, "steps" to 6000.0, "avgHr" to 136, "maxHr" to 151, "avgCadenceSpm" to 165),
            metrics.filterKeys { it != "hrSeries" && it != "speedSeries" && it != "cadenceSampleCount" },
        )
        assertEquals(2, (metrics["hrSeries"] as List<*>).size)
        assertEquals(listOf(listOf(at(15).toEpochMilli(), 3.0)), metrics["speedSeries"])

        (store.permissionController as FakePermissionController).replaceGrantedPermissions(emptySet())
        // With every grant removed, the next read becomes a permission error with no sessions.
        assertEquals(mapOf("ok" to false, "count" to 0, "error" to "no_workout_read_permission"), await(workouts("again")))
    }

    @Test
    fun j9LapsReadGivesTheLapsOrAMismatch() {
        val laps = listOf(ExerciseLap(at(0), at(10), Length.meters(2000.0)), ExerciseLap(at(10), at(25), null))
        val (run) = HcStore.write("watch.app", HcStore.session(0, 30, laps))
        // Each read is awaited before the next one and has its own request id.
        fun laps(origin: String) = await(dart.call(channel, "readLaps", mapOf("owner" to "laps", "requestId" to origin, "sessionId" to run, "origin" to origin, "recordId" to "rec"))) as Map<*, *>
        val lapsItem = (laps("watch.app")["sessions"] as List<*>).single() as Map<*, *>
        assertEquals("ok", lapsItem["status"])
        // The lap from 0 to 10 min is 600 000 ms and keeps its 2000 m. The lap from 10 to 25 min
        // is 900 000 ms and has no length key.
        assertEquals(listOf(mapOf("durationMs" to 600_000L, "lengthM" to 2000.0), mapOf("durationMs" to 900_000L)), lapsItem["laps"])
        // Naming an origin other than the writer gives identity_mismatch for the item.
        assertEquals("identity_mismatch", ((laps("phone.app")["sessions"] as List<*>).single() as Map<*, *>)["status"])
    }

    @Test
    fun j10ANewerReadSupersedesAndCancelAnswersCancelled() {
        HcStore.write("watch.app", HcStore.session(0, 30), *HcStore.metrics(0, 30))
        // The second read arrives while the first is reading its metrics.
        var second: DartSide.Reply? = null
        // The stub starts the second read from inside the first read's distance query, then
        // returns null so the fake answers the query itself.
        store.overrides.readRecords = object : Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> {
            override fun next(request: ReadRecordsRequest<*>): ReadRecordsResponse<*>? {
                if (request.recordType == DistanceRecord::class && second == null) second = workouts("second")
                return null
            }
        }
        // The first read answers superseded instead of its result, and the second read completes.
        assertEquals("error:superseded", await(workouts("first")))
        assertEquals(true, (await(second!!) as Map<*, *>)["ok"])

        val pending = workouts("third")
        // cancelRead answers null at once; the pending read answers separately.
        assertEquals(null, dart.call(channel, "cancelRead", mapOf("owner" to "history", "requestId" to "third")).value)
        assertEquals("error:cancelled", await(pending))
    }

    @Test
    fun j11RouteReadGivesThePointsInsideTheSession() {
        // The route minutes are written out of order, 10, 5, 20, and the second session has no
        // route.
        val (withRoute, without) = HcStore.write("other.app", HcStore.session(0, 30, route = HcStore.route(10, 5, 20)), HcStore.session(40, 50))
        val pending = route(withRoute)
        // While the first route read is pending, another one is refused as busy without waiting.
        assertEquals("busy", (route(without, requestId = "r2").value as Map<*, *>)["status"])
        val reply = await(pending) as Map<*, *>
        assertEquals("data", reply["status"])
        assertEquals(listOf(5L, 10L, 20L).map { at(it).toEpochMilli() }, (reply["points"] as List<*>).map { (it as Map<*, *>)["timeMs"] })
        assertEquals(30.0, ((reply["points"] as List<*>)[0] as Map<*, *>)["altitudeM"])
        assertEquals("no_data", (await(route(without)) as Map<*, *>)["status"])
        // A null session id is answered bad_args at once.
        assertEquals("bad_args", (route(null).value as Map<*, *>)["status"])
    }

    @Test
    fun j12ConsentScreenGivesTheRouteOrNothing() {
        // Registers a system activity that holds the read permission and the route-request intent
        // filter, so the consent intent resolves to it.
        val consent = ComponentName("com.android.healthconnect.controller", "com.android.healthconnect.controller.RouteRequestActivity")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(consent).apply {
            permission = "android.permission.health.READ_EXERCISE"
            applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        }
        packages.addIntentFilterForActivity(consent, IntentFilter("android.health.connect.action.REQUEST_EXERCISE_ROUTE").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // A route that needs consent sends the read through the consent screen.
        val (shared) = HcStore.write("other.app", HcStore.session(0, 30, route = ExerciseRouteResult.ConsentRequired()))

        /** Reads the route and waits for the consent screen, which it answers with [answer] when given. */
        fun consentRead(requestId: String, answer: Pair<Int, Intent?>?): DartSide.Reply {
            val reply = route(shared, requestId = requestId)
            val screen = await { shadowOf(host.get()).nextStartedActivityForResult }
            // Nothing is answered while the screen is open.
            assertEquals(emptyList<Any>(), reply.answers)
            assertEquals(consent, screen.intent.component)
            if (answer != null) shadowOf(host.get()).receiveResult(screen.intent, answer.first, answer.second)
            return reply
        }
        val points = listOf(PlatformRoute.Location.Builder(at(12), 52.0, 13.0).build(), PlatformRoute.Location.Builder(at(14), 52.1, 13.1).build())
        // The approving result echoes the session id and carries a platform route of two points.
        val approved = Intent().putExtra("android.health.connect.extra.SESSION_ID", shared).putExtra("android.health.connect.extra.EXERCISE_ROUTE", PlatformRoute(points))
        val data = await(consentRead("yes", Activity.RESULT_OK to approved)) as Map<*, *>
        assertEquals(listOf("data", 2), listOf(data["status"], (data["points"] as List<*>).size))
        // A cancelled screen gives not_obtained.
        assertEquals("not_obtained", (await(consentRead("no", Activity.RESULT_CANCELED to null)) as Map<*, *>)["status"])

        // Left unanswered so that cancelRoute finds it open; the cancel answers true and the read
        // answers cancelled.
        val open = consentRead("cancel", null)
        assertEquals(true, dart.call(channel, "cancelRoute", mapOf("requestId" to "cancel", "sessionId" to shared, "origin" to "other.app")).value)
        assertEquals("cancelled", (open.value as Map<*, *>)["status"])

        // The open screen's key is registered again when the activity is recreated.
        val saved = Bundle().also { host.saveInstanceState(it) }
        val keys = HcSharedExerciseRouteBridge.restoredDiscardKeys(saved)
        assertEquals(1, keys.size)
        host.recreate()
        dart = DartSide(host.get())
        assertEquals(keys, HcSharedExerciseRouteBridge.restoredDiscardKeys(Bundle().also { host.saveInstanceState(it) }))
    }
}
