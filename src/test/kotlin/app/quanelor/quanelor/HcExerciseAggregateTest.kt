/*
 * Pure tests of the aggregation helpers for Health Connect data: per-session energy choice,
 * interval and series attribution to sessions of the same origin, downsampling, paging limits and
 * cadence averaging. Each case feeds hand-built records with millisecond times against sessions
 * whose fourth field is the origin.
 */
package app.quanelor.quanelor

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HcExerciseAggregateTest {
    /**
     * A 30 minute session, from 0 to 1 800 000 ms, written by origin a.
     */
    private val run = HcSessionSummary("run", 0, 1_800_000, "a")
    private fun energy(start: Long, end: Long, value: Double, id: String = "", origin: String = "a", modified: Long? = null) =
        HcEnergyRecord(id, start, end, origin, value, modified)
    private fun pick(vararg records: HcEnergyRecord, sessions: List<HcSessionSummary> = listOf(run)) =
        selectSessionEnergyByOrigin(sessions, records.toList())["run"]

    @Test
    fun energyExactNearAndTiling() {
        assertEquals(HcEnergyPick(300.0, false), pick(energy(0, 1_800_000, 300.0)))
        // A record 30 s wider on each side still counts as the session's value.
        assertEquals(HcEnergyPick(310.0, false), pick(energy(-30_000, 1_830_000, 310.0)))
        // Two records meeting at 600 000 ms tile the span and add up: 50 + 100 = 150.
        assertEquals(HcEnergyPick(150.0, false), pick(energy(0, 600_000, 50.0), energy(600_000, 1_800_000, 100.0)))
        // A gap in the tiling, or a record of another app, gives no value.
        assertEquals(HcEnergyPick(null, true), pick(energy(0, 600_000, 50.0), energy(700_000, 1_800_000, 100.0)))
        // A record from another origin yields no entry at all, unlike the null value with the
        // contradiction flag.
        assertEquals(null, pick(energy(0, 1_800_000, 300.0, origin = "b")))
        // Two sessions with the same span share no exact record.
        val twin = run.copy(id = "twin")
        assertEquals(HcEnergyPick(null, true), pick(energy(0, 1_800_000, 300.0), sessions = listOf(run, twin)))
    }

    @Test
    fun energyContradictoryIdsAndBadValues() {
        // The newer edit of one id wins; without lastModified the group is contradictory.
        assertEquals(HcEnergyPick(320.0, false), pick(energy(0, 1_800_000, 300.0, "x", modified = 1), energy(0, 1_800_000, 320.0, "x", modified = 2)))
        assertEquals(HcEnergyPick(null, true), pick(energy(0, 1_800_000, 300.0, "x"), energy(0, 1_800_000, 320.0, "x", modified = 2)))
        // The same fact twice counts once.
        assertEquals(HcEnergyPick(300.0, false), pick(energy(0, 1_800_000, 300.0, "x"), energy(0, 1_800_000, 300.0, "x")))
        // A negative value, or NaN in any tile, makes the pick contradictory instead of dropping
        // that record.
        assertEquals(HcEnergyPick(null, true), pick(energy(0, 1_800_000, -5.0)))
        assertEquals(HcEnergyPick(null, true), pick(energy(0, 600_000, Double.NaN), energy(600_000, 1_800_000, 1.0)))
    }

    @Test
    fun intervalAggregationCreditsOverlapPerOrigin() {
        val sessions = listOf(HcSessionSummary("s", 300_000, 900_000, "a"), HcSessionSummary("t", 900_000, 1_000_000, "a"))
        val totals = aggregateIntervalByOrigin(sessions, listOf(
            HcIntervalSample(0, 600_000, "a", 60.0),
            HcIntervalSample(900_000, 900_000, "a", 7.0),
            HcIntervalSample(300_000, 900_000, "b", 1000.0),
        ))
        // The first sample covers 0 to 600 000 and overlaps s for half its span, giving 30. The
        // zero-length sample at 900 000 touches both sessions and adds 7 to each, and origin b is
        // ignored, so s = 37 and t = 7.
        assertEquals(mapOf("s" to 37.0, "t" to 7.0), totals)
    }

    @Test
    fun seriesBucketingAndDownsampling() {
        val session = HcSessionSummary("s", 100_000, 200_000, "a")
        val samples = listOf(
            HcSeriesSample(250_000, "a", 3.0), HcSeriesSample(50_000, "a", 1.0),
            HcSeriesSample(150_000, "b", 9.0), HcSeriesSample(30_000, "a", 0.0),
        )
        // The samples 50 000 ms before and after the session are kept in time order. The one 70
        // 000 ms before the session and the other origin's sample are dropped.
        assertEquals(listOf(1.0, 3.0), bucketSeriesByOrigin(listOf(session), samples)["s"]!!.map { it.value })
        // Three evenly spaced picks from 1001 values: the first, the middle and the last.
        assertEquals(listOf(0, 500, 1000), downsampleEven((0..1000).toList(), 3))
        val many = (0 until 1000).map { HcSeriesSample(100_000L + it, "a", it.toDouble()) }
        val capped = bucketSeriesByOrigin(listOf(session), many, capPerSession = 10)["s"]!!
        // Capping 1000 samples at 10 keeps both ends.
        assertEquals(listOf(0.0, 999.0), listOf(capped.first().value, capped.last().value))
        assertEquals(10, capped.size)
    }

    @Test
    fun readAllPagesStopsOnEndRepeatAndCap() = runBlocking {
        val pages = mapOf<String?, Pair<List<Int>, String?>>(null to (listOf(1) to "a"), "a" to (listOf(2) to "b"), "b" to (listOf(3) to null))
        assertEquals(HcPagedResult(listOf(1, 2, 3), null), readAllPages(10) { pages.getValue(it) })
        assertEquals(HcPagedResult(listOf(1, 2), "max_pages"), readAllPages(2) { pages.getValue(it) })
        // The second page hands back the token already seen, so paging stops there with both
        // pages' items.
        assertEquals(HcPagedResult(listOf(1, 1), "repeated_token"), readAllPages(10) { listOf(1) to "same" })
    }

    @Test
    fun cadenceCountsDuplicatesOnceAndDropsConflicts() {
        val first = HcSessionSummary("one", 0, 100, "a")
        val second = HcSessionSummary("two", 100, 200, "a")
        val samples = listOf(
            HcCadenceSample("r", 10, "a", 80.0), HcCadenceSample("r", 10, "a", 80.0),
            HcCadenceSample("r", 20, "a", 90.0),
            HcCadenceSample("r", 30, "a", 100.0), HcCadenceSample("r", 30, "a", 200.0),
            HcCadenceSample("r", 100, "a", 500.0),
            HcCadenceSample("r", 150, "a", -1.0), HcCadenceSample("r", 160, "b", 70.0),
        )
        // For "one", the duplicate at 10 counts once and the conflicting pair at 30 is dropped, so
        // (80 + 90) / 2 = 85 from 2 samples. "two" gets no entry: not from the 500 at its start,
        // the negative value or origin b's sample.
        assertEquals(mapOf("one" to HcCadenceAverage(85, 2)), averageCadenceByOrigin(listOf(first, second), samples))
        // Cadence from a capped paged result is given up entirely.
        assertTrue(cadenceFromPaged(listOf(first), HcPagedResult(samples, "max_pages")).isEmpty())
    }
}
