package app.quanelor.quanelor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Minimum session length (ms) above which near matching of energy records applies. */
const val HC_ENERGY_NEAR_MIN_SESSION_MS = 120_000L

/** Allowed distance (ms) between a session's edges and a near energy record's edges. */
const val HC_ENERGY_WORKOUT_TOLERANCE_MS = 60_000L

/** `wireKey(status)` — "granted" / "denied" / "error" / "truncated". */
fun wireKey(status: HcMetricStatus): String = when (status) {
    HcMetricStatus.GRANTED -> "granted"
    HcMetricStatus.DENIED -> "denied"
    HcMetricStatus.ERROR -> "error"
    HcMetricStatus.TRUNCATED -> "truncated"
}

/**
 * Per-session total of an interval value, derived from samples
 * by time-overlap. For each session, sum over its own-origin samples of
 * `value * (overlapMs / sampleDurationMs)` — proportional credit when a
 * sample straddles a session boundary, full credit when contained. A sample
 * without a positive duration gets full credit when it lies within the session.
 *
 * Rounding to whole numbers is left to the caller; the result keeps its
 * fractional precision.
 *
 * A sample straddling two adjacent sessions from the same origin contributes
 * its overlapping part to each of them.
 *
 * Skips sessions whose span is non-positive (`endMs <= startMs`).
 *
 * @param sessions ExerciseSession DTOs (id + startMs + endMs + originPackage).
 * @param samples  parallel interval samples (originPackage + startMs + endMs + value).
 * @return sessionId → aggregated total (Double, fractional-precision preserved).
 */
fun aggregateIntervalByOrigin(
    sessions: List<HcSessionSummary>,
    samples: List<HcIntervalSample>,
): Map<String, Double> {
    if (sessions.isEmpty() || samples.isEmpty()) return emptyMap()
    val out = HashMap<String, Double>()
    for (session in sessions) {
        if (session.endMs <= session.startMs) continue
        for (sample in samples) {
            if (sample.originPackage != session.originPackage) continue
            val sampleDuration = sample.endMs - sample.startMs
            val portion = if (sampleDuration <= 0L) {
                // Both edges are inclusive, so a point on the shared edge of two adjacent sessions
                // is credited to each.
                if (sample.startMs < session.startMs || sample.startMs > session.endMs) continue
                sample.value
            } else {
                val overlap = min(session.endMs, sample.endMs) - max(session.startMs, sample.startMs)
                if (overlap <= 0L) continue
                // Example: a sample of 600,000 ms worth 60 that overlaps the session for 300,000
                // ms adds 30.
                sample.value * (overlap.toDouble() / sampleDuration)
            }
            out[session.id] = (out[session.id] ?: 0.0) + portion
        }
    }
    return out
}

/** A sample's full "shape" — origin + span + value. Samples sharing an id are
 *  the same fact iff their shapes match; anything else sharing an id is a
 *  contradictory duplicate. */
private fun energyShape(r: HcEnergyRecord) = listOf(r.originPackage, r.startMs, r.endMs, r.value)

/**
 * A session with no positive span or with a blank origin matches no record.
 */
private fun isSameOrigin(s: HcSessionSummary, r: HcEnergyRecord) =
    isBindable(s) && s.originPackage == r.originPackage

/** Same origin and the record overlaps [s]; a record without a positive span must lie within [s]. */
private fun touches(s: HcSessionSummary, r: HcEnergyRecord): Boolean =
    isSameOrigin(s, r) && if (r.endMs <= r.startMs) r.startMs in s.startMs..s.endMs else overlapMs(s, r) > 0

/** Exact same origin + start + end. */
private fun isExactMatch(s: HcSessionSummary, r: HcEnergyRecord): Boolean =
    isSameOrigin(s, r) && r.startMs == s.startMs && r.endMs == s.endMs

/** Session longer than [nearMin] + same origin + both edges within [tol] + real overlap. */
private fun isNear(nearMin: Long, tol: Long, s: HcSessionSummary, r: HcEnergyRecord): Boolean =
    isSameOrigin(s, r) && (s.endMs - s.startMs) > nearMin &&
        abs(r.startMs - s.startMs) <= tol && abs(r.endMs - s.endMs) <= tol && overlapMs(s, r) > 0

/** A session can take energy only with a positive span and a known origin. */
private fun isBindable(s: HcSessionSummary): Boolean =
    s.endMs > s.startMs && s.originPackage.isNotBlank()

/** Map of session id to its resolved energy; sessions no energy record touches are absent. */
fun selectSessionEnergyByOrigin(
    sessions: List<HcSessionSummary>,
    records: List<HcEnergyRecord>,
    toleranceMs: Long = HC_ENERGY_WORKOUT_TOLERANCE_MS,
    /** Sessions must be longer than this (ms) for near matching. */
    nearMinSessionMs: Long = HC_ENERGY_NEAR_MIN_SESSION_MS,
): Map<String, HcEnergyPick> {
    if (sessions.isEmpty() || records.isEmpty()) return emptyMap()
    // Dedup by NON-BLANK id. Identical-shape samples sharing an id are one
    // logical row and import once. DIFFERING shapes sharing an id break the tie
    // by higher lastModifiedMs, then higher clientRecordVersion; if the winners
    // still disagree in shape (or a lastModifiedMs is missing) the whole group
    // is contradictory.
    val byId = LinkedHashMap<String, MutableList<HcEnergyRecord>>()
    val blank = ArrayList<HcEnergyRecord>()
    for (r in records) {
        // Blank-id records skip the id grouping and are always kept.
        if (r.id.isBlank()) blank += r else byId.getOrPut(r.id) { ArrayList() } += r
    }
    // Contradictory records never bind; they only block the sessions they reach.
    val contradictory = ArrayList<HcEnergyRecord>()
    for (group in byId.values) {
        // Shape equality uses boxed equals, so 0.0 and -0.0 differ and NaN equals NaN.
        if (group.map { energyShape(it) }.toSet().size == 1) {
            blank += group.first() // identical shape — one logical row
        } else {
            // A single missing lastModifiedMs in the group makes it contradictory, whatever the
            // other timestamps.
            val winner = if (group.any { it.lastModifiedMs == null }) null
                         else group.maxWith(compareBy({ it.lastModifiedMs!! }, { it.clientRecordVersion }))
            // Every record tying the winner on both keys must share one shape, or the group is
            // contradictory.
            val w = winner?.let { ww -> group.filter { it.lastModifiedMs == ww.lastModifiedMs && it.clientRecordVersion == ww.clientRecordVersion } }.orEmpty()
            if (w.isNotEmpty() && w.map { energyShape(it) }.toSet().size == 1) blank += w.first()
            else contradictory += group
        }
    }
    // A blank-id record and a deduped id record with the same shape count once.
    val global = blank.distinctBy { energyShape(it) } // identical-shape values count once
    // boundTo[i]: the one session record i binds to — its single exact match, else its
    // single near match when no other session touches it — or null.
    val boundTo = global.map<HcEnergyRecord, String?> { g ->
        val exacts = sessions.filter { s -> isExactMatch(s, g) }
        when {
            // Two sessions with the same origin and identical span make their shared exact record
            // unbound.
            exacts.size == 1 -> exacts.single().id
            exacts.size > 1 -> null
            else -> sessions.filter { s -> isNear(nearMinSessionMs, toleranceMs, s, g) }.singleOrNull()?.id
                ?.takeIf { id -> sessions.none { s -> s.id != id && touches(s, g) } }
        }
    }

    val out = LinkedHashMap<String, HcEnergyPick>()
    for (s in sessions) {
        if (!isBindable(s)) continue
        val mineIdx = global.indices.filter { touches(s, global[it]) || isNear(nearMinSessionMs, toleranceMs, s, global[it]) }
        val conflict = contradictory.any { touches(s, it) || isNear(nearMinSessionMs, toleranceMs, s, it) }
        if (mineIdx.isEmpty() && !conflict) continue // no energy reaches this session
        // Records bound to another session are not this session's to use.
        val scope = mineIdx.filter { boundTo[it] == null || boundTo[it] == s.id }
        if (scope.isEmpty() && !conflict) continue
        // One negative or non-finite value leaves this session with no value, even if other
        // records are valid.
        val badValue = scope.any { !global[it].value.isFinite() || global[it].value < 0.0 }
        val pick = if (!conflict && !badValue) {
            pickSessionEnergy(s, scope, global, boundTo, ::isExactMatch, { ss, rr -> isNear(nearMinSessionMs, toleranceMs, ss, rr) }, { r -> sessions.any { t -> t.id != s.id && (touches(t, r) || isNear(nearMinSessionMs, toleranceMs, t, r)) } })
        } else {
            // A contradictory record reaching the session also gives this null-value result.
            HcEnergyPick(null, true)
        }
        out[s.id] = pick
    }
    return out
}

private fun pickSessionEnergy(
    s: HcSessionSummary,
    mineIdx: List<Int>,
    global: List<HcEnergyRecord>,
    boundTo: List<String?>,
    exact: (HcSessionSummary, HcEnergyRecord) -> Boolean,
    near: (HcSessionSummary, HcEnergyRecord) -> Boolean,
    contested: (HcEnergyRecord) -> Boolean,
): HcEnergyPick {
    val spill = HcEnergyPick(null, true)
    // Exact: a record spanning exactly this session is its energy when bound
    // here. More than one exact candidate is ambiguous.
    val exactIdx = mineIdx.filter { exact(s, global[it]) }
    if (exactIdx.size > 1) return spill
    if (exactIdx.size == 1) {
        val single = exactIdx.single()
        // An exact match bound to another session ends here as the spill; near and tiling are not
        // tried.
        return if (boundTo[single] == s.id) HcEnergyPick(global[single].value, false) else spill
    }

    // Near: a single near record wrapping the session is used when bound here and
    // the session is not tiled by the other records inside it.
    val nearIdx = mineIdx.filter { near(s, global[it]) }
    if (nearIdx.size > 1) return spill
    if (nearIdx.size == 1) {
        val single = nearIdx.single()
        val record = global[single]
        val wraps = record.startMs <= s.startMs && record.endMs >= s.endMs
        // A near record that does not wrap the session falls through to tiling, where it lies
        // partly outside and so yields the spill.
        if (wraps) {
            if (boundTo[single] != s.id) return spill
            val peers = mineIdx.filter { it != single }.map { global[it] }
            val housingPeers = peers.filter { it.startMs >= s.startMs && it.endMs <= s.endMs }
            // When inner records already tile the session, the wrapper is not used and the tiling
            // path decides.
            if (!tilesSession(s, housingPeers)) return HcEnergyPick(record.value, false)
        }
    }

    // Tiling: every candidate must have a positive span, lie within the session
    // and not be reachable by another session.
    val recs = mineIdx.map { global[it] }
    // A record that wraps the session from outside fails this check, so a wrapping near record
    // that was also tiled ends here as the spill.
    val unsafeFacts = recs.any { it.endMs <= it.startMs || !(it.startMs >= s.startMs && it.endMs <= s.endMs) || contested(it) }

    // Contiguous records that exactly span the session sum to its energy.
    if (unsafeFacts) return spill
    // Example: a session from 0 to 1,800,000 ms with records 0–600,000 (50) and 600,000–1,800,000
    // (100) gets 150.
    if (tilesSession(s, recs)) return HcEnergyPick(recs.sumOf { it.value }, false)
    return spill
}

private fun overlapMs(s: HcSessionSummary, r: HcEnergyRecord): Long =
    min(s.endMs, r.endMs) - max(s.startMs, r.startMs)

/** True when [recs] all lie within [s] and contiguously cover it from its
 *  exact start to its exact end. */
private fun tilesSession(s: HcSessionSummary, recs: List<HcEnergyRecord>): Boolean {
    if (recs.isEmpty()) return false
    if (recs.any { it.endMs <= it.startMs || it.startMs !in s.startMs..s.endMs || it.endMs !in s.startMs..s.endMs }) return false
    val sorted = recs.sortedWith(compareBy({ it.startMs }, { it.endMs }))
    if (sorted.first().startMs != s.startMs || sorted.last().endMs != s.endMs) return false
    // Gaps, overlaps and two records with the same span all break the chain.
    for (i in 1 until sorted.size) if (sorted[i].startMs != sorted[i - 1].endMs) return false
    return true
}

/**
 * Hands each session the same-origin [samples] whose time lies within the
 * session's window widened by [toleranceMs] on both sides, sorted by time and
 * reduced to at most [capPerSession] points. Sessions without samples are absent.
 */
fun bucketSeriesByOrigin(
    sessions: List<HcSessionSummary>,
    samples: List<HcSeriesSample>,
    toleranceMs: Long = 60_000L,
    capPerSession: Int = 600,
): Map<String, List<HcSeriesSample>> {
    if (sessions.isEmpty() || samples.isEmpty() || capPerSession <= 0) return emptyMap()
    val out = LinkedHashMap<String, List<HcSeriesSample>>()
    for (session in sessions) {
        // Samples up to toleranceMs before the start or after the end still count, so nearby
        // sessions can share them.
        val from = session.startMs - toleranceMs
        val to = session.endMs + toleranceMs
        val inWindow = samples
            .filter { it.originPackage == session.originPackage && it.tMs >= from && it.tMs <= to }
            .sortedBy { it.tMs }
        if (inWindow.isNotEmpty()) {
            out[session.id] = if (inWindow.size > capPerSession) downsampleEven(inWindow, capPerSession) else inWindow
        }
    }
    return out
}

/**
 * Even-index sampling, not bucket averaging: keeps the collected values
 * verbatim and always includes the first and last point. Returns [src]
 * unchanged when it already fits [cap] or [cap] is not positive.
 */
fun <T> downsampleEven(src: List<T>, cap: Int): List<T> {
    if (cap <= 0 || src.size <= cap) return src
    if (cap == 1) return listOf(src.first())
    val out = ArrayList<T>(cap)
    // Example: 1,001 points with a cap of 3 give a step of 500 and keep indices 0, 500 and 1,000.
    val step = (src.size - 1).toDouble() / (cap - 1)
    for (i in 0 until cap) {
        val item = src[Math.round(i * step).toInt().coerceIn(0, src.size - 1)]
        // A point that is the same object as the one just added is skipped, so the result can be
        // shorter than cap.
        if (out.isEmpty() || out.last() !== item) out += item
    }
    return out
}

/**
 * Reads pages via [fetch] (null token first) until no next token is returned.
 * Stops early on a repeated token ("repeated_token") or after [maxPages]
 * pages ("max_pages"); the reason is reported in the result's `capped`.
 */
suspend fun <T> readAllPages(
    maxPages: Int,
    logger: (String) -> Unit = {},
    fetch: suspend (String?) -> Pair<List<T>, String?>,
): HcPagedResult<T> {
    val all = ArrayList<T>()
    val seenTokens = HashSet<String>()
    var pages = 0
    var token: String? = null
    while (true) {
        val (page, next) = fetch(token)
        all.addAll(page)
        pages++
        if (next.isNullOrEmpty()) return HcPagedResult(all, null)
        // The repeated-token check runs before the page cap, so a loop is reported as
        // repeated_token even on the last allowed page.
        if (!seenTokens.add(next)) {
            logger("HC paging stopped: repeated page token after $pages page(s)")
            return HcPagedResult(all, "repeated_token")
        }
        // At least one page is always fetched, even when maxPages is zero or negative.
        if (pages >= maxPages) {
            logger("HC paging stopped: max_pages cap ($pages)")
            return HcPagedResult(all, "max_pages")
        }
        token = next
    }
}

/** Average cadence per session. Samples are keyed by origin, record id and time;
 *  duplicates count ONCE, and a key reported with differing rates is dropped. */
fun averageCadenceByOrigin(
    sessions: List<HcSessionSummary>,
    samples: List<HcCadenceSample>,
): Map<String, HcCadenceAverage> {
    if (sessions.isEmpty() || samples.isEmpty()) return emptyMap()
    val rpmByRecord = LinkedHashMap<Triple<String, String, Long>, Double>()
    val conflicting = HashSet<Triple<String, String, Long>>()
    for (sample in samples) {
        // Invalid rates are skipped before dedup, so they never mark a key as conflicting.
        if (!sample.rate.isFinite() || sample.rate <= 0) continue
        val key = Triple(sample.originPackage, sample.recordId, sample.tMs)
        val prior = rpmByRecord[key]
        if (prior == null) rpmByRecord[key] = sample.rate
        else if (prior != sample.rate) conflicting += key
        // Identical sensor duplicates are harmless; both must be counted once.
    }
    // Removal waits until the loop ends, so a later matching sample cannot bring a conflicting key
    // back.
    conflicting.forEach(rpmByRecord::remove)
    // One pass, no sort, no groupBy allocations; endpoints are inclusive and a
    // sample inside more than one session counts for none.
    val sums = HashMap<String, Double>()
    val counts = HashMap<String, Int>()
    for ((key, rpm) in rpmByRecord) {
        val (origin, _, t) = key
        var owner: HcSessionSummary? = null
        var ownerCount = 0
        for (s in sessions) {
            // Ends are inclusive, so a sample on the edge shared by two sessions goes to neither.
            if (s.endMs > s.startMs && s.originPackage.isNotBlank() && s.originPackage == origin && t >= s.startMs && t <= s.endMs) {
                ownerCount++; owner = s
            }
        }
        if (ownerCount == 1 && owner != null) {
            val id = owner.id
            sums[id] = (sums[id] ?: 0.0) + rpm
            counts[id] = (counts[id] ?: 0) + 1
        } }
    val result = LinkedHashMap<String, HcCadenceAverage>()
    for (session in sessions) {
        val count = counts[session.id] ?: continue
        // Example: rates summing to 255 over 3 samples give 85; an average that rounds to 0 is
        // dropped.
        val average = Math.round((sums[session.id] ?: 0.0) / count).toInt()
        if (average > 0) result[session.id] = HcCadenceAverage(average, count)
    }
    return result
}

/** Cadence averages from a paged read; a missing or capped read yields none. */
fun cadenceFromPaged(
    sessions: List<HcSessionSummary>,
    paged: HcPagedResult<HcCadenceSample>?,
): Map<String, HcCadenceAverage> {
    // Partial reads give no averages rather than averages from some of the pages.
    if (paged == null || paged.capped != null) return emptyMap()
    return averageCadenceByOrigin(sessions, paged.records)
}
