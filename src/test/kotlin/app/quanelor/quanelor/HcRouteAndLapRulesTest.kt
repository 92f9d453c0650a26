/*
 * Tests the pure route, consent and lap rules, plus HcSharedRouteRequests, using whole-second
 * instants and a session from 100 s to 200 s.
 */
package app.quanelor.quanelor

import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.units.Length
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HcRouteAndLapRulesTest {
    private fun at(s: Long) = Instant.ofEpochSecond(s)
    /**
     * Latitude follows the second so each fix is distinct; altitude is set only when given.
     */
    private fun fix(s: Long, altitude: Double? = null) = ExerciseRoute.Location(at(s), s / 10.0, 20.0, altitude = altitude?.let(Length::meters))
    private val session = at(100)..at(200)

    @Test
    fun routeKeepsSortedFixesInsideTheSession() {
        val route = ExerciseRoute(listOf(fix(150), fix(50), fix(100, 5.0), fix(250), fix(200)))
        val reply = routeReply(route, session)
        assertEquals("data", reply.status)
        // The fixes at 50 s and 250 s fall outside and are dropped, both ends at 100 s and 200 s
        // are kept, and the order is by time, in epoch ms.
        assertEquals(listOf(100_000L, 150_000L, 200_000L), reply.points.map { it["timeMs"] })
        assertEquals(listOf(5.0, null), listOf(reply.points[0]["altitudeM"], reply.points[1]["altitudeM"]))
        assertEquals("no_data", routeReply(ExerciseRoute(listOf(fix(50), fix(150))), session).status)
    }

    @Test
    fun consentReplyChecksApprovalEchoAndRoute() {
        val route = ExerciseRoute(listOf(fix(110), fix(120)))
        fun reply(approved: Boolean, echoed: String?, decoded: ExerciseRoute?) =
            consentRouteReply(approved, "s1", session, { echoed }, { decoded }).status
        assertEquals("not_obtained", reply(false, "s1", route))
        assertEquals("identity_mismatch", reply(true, "s2", route))
        // A missing echoed session id is not treated as a mismatch. In the next case a route that
        // cannot be decoded gives not_obtained.
        assertEquals("data", reply(true, null, route))
        assertEquals("not_obtained", reply(true, "s1", null))
    }

    @Test
    fun routeRequestsHoldOneAttemptAndAnswerOnce() {
        val requests = HcSharedRouteRequests()
        val answers = mutableListOf<String>()
        val identity = HcSharedRouteIdentity("r", "s", "o")
        val first = HcSharedRouteAttempt(identity) { answers += it.status }
        assertTrue(requests.begin(first))
        assertFalse(requests.begin(HcSharedRouteAttempt(identity) { answers += "second" }))
        assertFalse(requests.cancel(identity.copy(requestId = "other")))
        assertTrue(requests.cancel(identity))
        // The attempt was already answered as cancelled, so finishing it with data answers nothing
        // more.
        requests.finish(first, HcSharedRouteReply("data"))
        assertEquals(listOf("cancelled"), answers)
        assertFalse(requests.cancel())
    }

    @Test
    fun lapsInsideTheSessionWithoutOverlapSurvive() {
        fun lap(from: Long, to: Long, length: Double? = 400.0) = HcExerciseLap(at(from), at(to), length)
        val laps = listOf(lap(150, 160), lap(100, 110), lap(110, 120, -1.0), lap(120, 140), lap(130, 135), lap(90, 105), lap(190, 210))
        val valid = validExerciseLaps(at(100), at(200), laps)
        // Laps are sorted. 90 to 105 and 190 to 210 cross the session edges, and the overlapping
        // 120 to 140 and 130 to 135 are both dropped.
        assertEquals(listOf(lap(100, 110), lap(110, 120, -1.0), lap(150, 160)), valid)
        // The negative length is kept on the lap but left out of its wire map.
        assertEquals(mapOf("durationMs" to 10_000L), valid[1].toWire())
    }
}
