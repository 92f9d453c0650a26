/*
 * Unit tests of CoachInflightPolicy and TrayCancelGuard without Android: arming rules, spent keys,
 * deferred stops and the tray's exact-match cancel.
 */
package app.quanelor.quanelor

import app.quanelor.quanelor.CoachInflightPolicy.Stop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoachInflightPolicyTest {
    /**
     * A policy in which the key has been armed and then started by leaving.
     */
    private fun started(key: String = "k") = CoachInflightPolicy(34).apply { arm(key, "Title", "Cancel", true); onLeaving() }

    @Test
    fun armRefusesWhatCannotRun() {
        // Arming is refused for constructor value 33, a blank key, an empty title, a false last
        // flag, and a key whose session is running.
        assertFalse(CoachInflightPolicy(33).arm("k", "Title", "", true).armed)
        val policy = CoachInflightPolicy(34)
        assertFalse(policy.arm(" ", "Title", "", true).armed)
        assertFalse(policy.arm("k", "", "", true).armed)
        assertFalse(policy.arm("k", "Title", "", false).armed)
        val running = started()
        assertFalse(running.arm("k", "Title", "", true).armed)
        running.onServiceEnded("k")
        // A key that already ran is spent; the 65th start forgets the first.
        assertFalse(running.arm("k", "Title", "", true).armed)
        for (i in 1..CoachInflightPolicy.SPENT_KEYS_MAX) { running.arm("k$i", "T", "", true); running.onLeaving(); running.onServiceEnded("k$i") }
        assertTrue(running.arm("k", "Title", "", true).armed)
    }

    @Test
    fun stopIsDeferredUntilForeground() {
        val policy = started()
        // Coming back before the service reports foreground defers the stop instead of stopping
        // now.
        assertEquals(Stop.DEFER, policy.onReturned())
        // A deferred stop blocks the next start until the old service reports foreground.
        policy.arm("next", "Title", "", true)
        assertNull(policy.onLeaving())
        // onForeground for the deferred key answers true, and only then does the next leave start
        // "next".
        assertTrue(policy.onForeground("k"))
        assertEquals("next", policy.onLeaving()?.key)
        policy.onForeground("next")
        assertEquals(Stop.NOW, policy.disarm("next"))
        // Disarming the foreground session asks for an immediate stop, after which host loss has
        // nothing left to stop.
        assertEquals(Stop.NONE, policy.onHostGone())
    }

    @Test
    fun armingStopsTheRunningSession() {
        val policy = started()
        policy.onForeground("k")
        // Arming a new key while another runs in the foreground arms it, asks to stop the old one
        // and clears running.
        assertEquals(CoachInflightPolicy.ArmResult(true, Stop.NOW), policy.arm("next", "Title", "", true))
        assertNull(policy.running)
    }

    @Test
    fun trayCancelGuardCancelsOnlyTheUnchanged() {
        val tray = listOf(TrayRecord(7, "t", 1000, "c", "Title", null))
        val cancelled = mutableListOf<Pair<String?, Int>>()
        fun guard(tag: String?, postTime: Long) =
            TrayCancelGuard.cancelIfUnchanged({ tray }, { cancelTag, id -> cancelled += cancelTag to id }, 7, tag, postTime)
        // Neither a different postTime nor a null tag in place of "t" matches, so cancel is never
        // called.
        assertFalse(guard("t", 999))
        assertFalse(guard(null, 1000))
        assertTrue(cancelled.isEmpty())
        assertTrue(guard("t", 1000))
        assertEquals(listOf("t" to 7), cancelled)
    }
}
