/*
 * Test helper over the fake Health Connect client installed in ShadowHealthConnectClient. It
 * writes records under a chosen package name, builds sessions, routes and a full set of metric
 * records on a minute scale, and polls the main looper until an asynchronous reply arrives. Times
 * are minutes after one fixed instant, so the tests can compare against at(n).toEpochMilli().
 */
package app.quanelor.quanelor

import android.os.Looper
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseLap
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Velocity
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Writes records into the Health Connect stand-in as one app or another, for the tests and the example. */
object HcStore {
    /**
     * Read on each use, so it follows whatever client the current test installed.
     */
    val fake: FakeHealthConnectClient get() = ShadowHealthConnectClient.client.fake
    fun at(minute: Long): Instant = Instant.parse("2026-12-01T08:00:00Z").plusSeconds(minute * 60)

    /** Writes [records] as [app] and answers their ids. */
    fun write(app: String, vararg records: Record): List<String> = runBlocking {
        // The package name set here becomes the origin of the records inserted next; the ids come
        // back in insertion order.
        fake.setPackageName(app)
        fake.insertRecords(records.toList()).recordIdsList
    }

    fun session(from: Long, to: Long, laps: List<ExerciseLap> = emptyList(), route: ExerciseRouteResult = ExerciseRouteResult.NoData()) =
        ExerciseSessionRecord(at(from), null, at(to), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Run", null, emptyList(), laps, route)

    /**
     * Each point sits at the given minute, with latitude 52 + minute / 1000 and 30 m altitude; the
     * minutes keep the order given.
     */
    fun route(vararg minutes: Long) = ExerciseRouteResult.Data(ExerciseRoute(minutes.map { ExerciseRoute.Location(at(it), 52.0 + it / 1000.0, 13.0, altitude = Length.meters(30.0)) }))

    /** Distance, calories, steps, heart rate, speed and cadence over one session's span. */
    fun metrics(from: Long, to: Long): Array<Record> {
        val (start, end) = at(from) to at(to)
        // The halfway minute uses integer division: 0 to 30 gives 15, where the speed sample
        // lands.
        val mid = at((from + to) / 2)
        // Heart rate 120 and 151 average to 135.5 with a maximum of 151; cadence 160 and 170
        // average to 165.
        return arrayOf(
            DistanceRecord(start, null, end, null, Length.meters(5000.0), Metadata.manualEntry()),
            TotalCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(400.0), Metadata.manualEntry()),
            ActiveCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(300.0), Metadata.manualEntry()),
            StepsRecord(start, null, end, null, 6000, Metadata.manualEntry()),
            HeartRateRecord(start, null, end, null, listOf(HeartRateRecord.Sample(start, 120), HeartRateRecord.Sample(mid, 151)), Metadata.manualEntry()),
            SpeedRecord(start, null, end, null, listOf(SpeedRecord.Sample(mid, Velocity.metersPerSecond(3.0))), Metadata.manualEntry()),
            StepsCadenceRecord(start, null, end, null, listOf(StepsCadenceRecord.Sample(start, 160.0), StepsCadenceRecord.Sample(mid, 170.0)), Metadata.manualEntry()),
        )
    }

    /** Runs the main looper until [reply] is answered; reads hop to other threads and back. */
    fun await(reply: DartSide.Reply): Any = await { reply.answers.singleOrNull() }

    fun <T : Any> await(poll: () -> T?): T {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before giving up.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns from await on the first non-null poll.
            poll()?.let { return it }
            Thread.sleep(10)
        }
        error("nothing came")
    }
}
