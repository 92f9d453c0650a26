/*
 * Tests HcReadController against a scripted record source and a sink that records replies. The
 * Unconfined dispatcher runs each launched read in the caller until it first suspends, so most
 * replies are already in the sink when startRead returns. The cases cover the page, record and
 * detail caps, failures turned into replies, and how replaced or cancelled reads answer.
 */
package app.quanelor.quanelor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test

class HcReadControllerTest {
    private class Source(
        val preflightError: String? = null,
        val summary: suspend (List<Map<String, Any?>>) -> Map<String, Any?> = { emptyMap() },
        val page: suspend (String?) -> HcPage,
    ) : HcRecordSource {
        override suspend fun preflight() = preflightError
        override suspend fun readPage(token: String?) = page(token)
        override suspend fun summarize(items: List<Map<String, Any?>>) = summary(items)
    }

    private class Sink : HcReadSink {
        val replies = mutableListOf<Any>()
        override fun success(reply: Map<String, Any?>) { replies += reply }
        override fun error(code: String, message: String) { replies += code }
    }

    private fun controller(maxPages: Int = 50, maxRecords: Int = 50_000, maxDetailItems: Int = 2000) =
        HcReadController(CoroutineScope(Dispatchers.Unconfined), maxPages, maxRecords, maxDetailItems)

    private fun read(controller: HcReadController, source: Source, requestId: String = "r"): Sink =
        Sink().also { controller.startRead("owner", requestId, source, it) }

    /**
     * Expects exactly one reply, a success map.
     */
    private fun reply(sink: Sink) = sink.replies.single() as Map<*, *>

    /**
     * Each page reports 3 records, carries two items and hands out the next token: null gives t1,
     * t1 gives t2 and so on, so paging never ends by itself.
     */
    private val endless = Source { token -> HcPage(3, "t${(token ?: "t0").drop(1).toInt() + 1}", listOf(mapOf("id" to token), mapOf("id" to token))) }

    @Test
    fun pagingStopsAtEachCap() {
        // With maxRecords 5, paging stops after the page that reaches 6 records (2 pages). With
        // maxPages 3 it stops at 9 records.
        assertEquals(listOf(6, 2, "max_records"), reply(read(controller(maxRecords = 5), endless)).let { listOf(it["count"], it["pages"], it["capped"]) })
        assertEquals(listOf(9, 3, "max_pages"), reply(read(controller(maxPages = 3), endless)).let { listOf(it["count"], it["pages"], it["capped"]) })
        assertEquals("repeated_token", reply(read(controller(), Source { HcPage(1, "same") }))["capped"])
        // Four items were gathered but only three are kept, and capped reports the page cap.
        val detail = reply(read(controller(maxPages = 2, maxDetailItems = 3), endless))
        assertEquals(3, (detail["sessions"] as List<*>).size)
        assertEquals("max_pages", detail["capped"])
        // One page with two items against a detail cap of 1 still succeeds, capped by detail
        // items.
        val detailOnly = reply(read(controller(maxDetailItems = 1), Source { HcPage(1, null, listOf(mapOf(), mapOf())) }))
        assertEquals(listOf(true, "max_detail_items"), listOf(detailOnly["ok"], detailOnly["capped"]))
    }

    @Test
    fun failuresBecomeReplies() {
        val summaryFails = Source(summary = { error("boom") }) { HcPage(1, null) }
        // A failing summary keeps the read ok and reports its message as optionalError.
        assertEquals(listOf(true, "boom"), reply(read(controller(), summaryFails)).let { listOf(it["ok"], it["optionalError"]) })
        assertEquals(mapOf("ok" to false, "count" to 0, "error" to "sdk_unavailable"), reply(read(controller(), Source("sdk_unavailable") { HcPage(1, null) })))
        assertEquals("no_workout_read_permission", reply(read(controller(), Source { throw HcPermissionDeniedException() }))["error"])
    }

    @Test
    fun replacedReadSaysSupersededAndCancelledReadSaysCancelled() {
        val controller = controller()
        val gate = CompletableDeferred<Unit>()
        // The first read is past its last cancellation check when the second one comes.
        val slow = Source(summary = { withContext(NonCancellable) { gate.await() }; emptyMap() }) { HcPage(1, null) }
        val first = read(controller, slow, "first")
        val second = read(controller, Source { HcPage(1, null) }, "second")
        gate.complete(Unit)
        // The superseded first read answers with an error, never with its finished summary.
        assertEquals(listOf("superseded"), first.replies)
        assertEquals(true, reply(second)["ok"])

        val waiting = CompletableDeferred<HcPage>()
        val pending = read(controller, Source { waiting.await() }, "third")
        // A cancel naming another request id leaves the read in flight.
        controller.cancel("owner", "other")
        assertEquals(1, controller.inFlightCount)
        controller.cancel("owner", "third")
        assertEquals(listOf("cancelled"), pending.replies)
        assertEquals(0, controller.inFlightCount)
    }
}
