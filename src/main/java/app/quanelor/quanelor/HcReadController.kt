package app.quanelor.quanelor

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Orchestration for the Health Connect read. Owns the per-owner in-flight request map and
 * drives [HcRecordSource] pages, collecting per-item records across pages and summarizing
 * them once after paging ends.
 *
 * The public [startRead] returns immediately. The read runs in a coroutine, replaces the
 * previous read of the same owner when the requestId differs, is cancellable, surfaces an
 * error on failure, and replies at most once per request.
 */
class HcReadController(
    private val scope: CoroutineScope,
    private val maxPages: Int = DEFAULT_MAX_PAGES,
    private val maxRecords: Int = DEFAULT_MAX_RECORDS,
    private val maxDetailItems: Int = DEFAULT_MAX_DETAIL_ITEMS,
    private val logger: (String) -> Unit = {},
) {

    private class InFlight(val requestId: String, val job: Job)

    private val inFlight = ConcurrentHashMap<String, InFlight>()

    /** Count of reads still holding a live entry. */
    val inFlightCount: Int get() = inFlight.size

    /**
     * Begin a read for [owner]/[requestId]. A different [requestId] for the same owner replaces
     * (cancels) the previous one. Reply [sink] exactly once.
     */
    fun startRead(owner: String, requestId: String, source: HcRecordSource, sink: HcReadSink) {
        val previous = inFlight[owner]
        if (previous != null && previous.requestId != requestId) {
            // The replaced job's completion still replies once to its own sink.
            previous.job.cancel()
        }
        // First-completion-wins: exactly one terminal reply per request.
        val replied = AtomicBoolean(false)
        // Started lazily so the entry is in the map before the body runs. Otherwise the body could
        // finish first, judge itself superseded, and leave a stale entry behind.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val summary = try {
                val preflight = source.preflight()
                if (preflight != null) errorSummary(preflight) else readAllPages(owner, source)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorSummary(e.message ?: e::class.java.simpleName)
            }
            // A newer request for this owner has replaced the entry, so this one replies
            // "superseded" instead of its result.
            if (inFlight[owner]?.requestId == requestId) {
                if (replied.compareAndSet(false, true)) sink.success(summary)
            } else if (replied.compareAndSet(false, true)) {
                sink.error("superseded", "read superseded by newer request")
            }
        }
        val flight = InFlight(requestId, job)
        inFlight[owner] = flight
        job.invokeOnCompletion { cause ->
            // Drop this entry once the job ends; if it ended abnormally without a reply, report it.
            inFlight.remove(owner, flight)
            // A non-null cause means the job was cancelled or failed. The flag skips this reply if
            // the body already sent one.
            if (cause != null && replied.compareAndSet(false, true)) {
                when (cause) {
                    is CancellationException ->
                        sink.error("cancelled", cause.message ?: "health read cancelled")
                    else -> sink.error("read_failed", cause.message ?: cause::class.java.simpleName)
                }
            }
        }
        job.start()
    }

    private suspend fun readAllPages(owner: String, source: HcRecordSource): Map<String, Any?> {
        var token: String? = null
        var records = 0
        var pages = 0
        val seenTokens = HashSet<String>()
        var capped: String? = null
        val items = ArrayList<Map<String, Any?>>()
        do {
        // Checks for cancellation between pages even if the source never suspends.
        currentCoroutineContext().ensureActive()
            val page = source.readPage(token)
            records += page.records
            pages++
            if (page.items.isNotEmpty()) {
                // With a cap of 2000, 1990 collected and a page of 25, only 10 are added and
                // "capped" is set. Later pages add none.
                val room = maxDetailItems - items.size
                if (page.items.size <= room) {
                    items.addAll(page.items)
                } else {
                    if (room > 0) items.addAll(page.items.subList(0, room))
                    capped = "max_detail_items"
                    logger("HC read hit max_detail_items cap (${items.size}) owner=$owner")
                }
            }
            when {
                // Checked after the page is counted, so the count can exceed maxRecords. A later
                // cap overwrites an earlier "max_detail_items".
                records >= maxRecords -> {
                    capped = "max_records"; logger("HC read hit max_records cap ($records) owner=$owner"); break
                }
                pages >= maxPages -> {
                    capped = "max_pages"; logger("HC read hit max_pages cap ($pages) owner=$owner"); break
                }
                // A token seen before would loop forever, so paging stops instead.
                !page.nextToken.isNullOrEmpty() && !seenTokens.add(page.nextToken) -> {
                    capped = "repeated_token"; logger("HC read repeated page token owner=$owner"); break
                }
            }
            token = page.nextToken
        } while (!token.isNullOrEmpty())
        currentCoroutineContext().ensureActive()
        val summary = try {
            source.summarize(items)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Partial success: summary must never fail the whole read.
            logger("HC summarize failed owner=$owner: ${e::class.java.simpleName}")
            mapOf("optionalError" to (e.message ?: e::class.java.simpleName))
        }
        // Keys returned by summarize take precedence over these.
        return mapOf("ok" to true, "count" to records, "error" to null, "capped" to capped, "pages" to pages, "sessions" to items) + summary
    }

    private fun errorSummary(reason: String): Map<String, Any?> =
        mapOf("ok" to false, "count" to 0, "error" to reason)

    /** Cancel the in-flight read for [owner] (only matching [requestId] if provided); null-safe. */
    fun cancel(owner: String?, requestId: String?) {
        // A null owner cancels every read.
        if (owner == null) { inFlight.values.forEach { it.job.cancel() }; return }
        val flight = inFlight[owner] ?: return
        if (requestId == null || flight.requestId == requestId) flight.job.cancel()
    }

    /** Cancel everything in flight (scope teardown). */
    fun cancelAll() { inFlight.values.forEach { it.job.cancel() }; inFlight.clear() }

    companion object {
        const val DEFAULT_MAX_PAGES = 50
        const val DEFAULT_MAX_RECORDS = 50000
        // Caps the number of per-item detail records collected for summarize, independent of
        // the record count bound.
        const val DEFAULT_MAX_DETAIL_ITEMS = 2000
    }
}
