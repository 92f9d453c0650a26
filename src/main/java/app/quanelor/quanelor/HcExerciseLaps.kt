package app.quanelor.quanelor

import java.time.Instant

// Keeps laps that lie inside the session, are non-empty and overlap no other lap, ordered by start.
fun validExerciseLaps(sessionStart: Instant, sessionEnd: Instant, laps: List<HcExerciseLap>): List<HcExerciseLap> {
    val sorted = laps
        .filter { it.start >= sessionStart && it.end <= sessionEnd && it.start < it.end }
        .sortedBy { it.start }

    var latestEnd: Instant? = null
    return sorted.mapIndexedNotNull { index, lap ->
        val next = sorted.getOrNull(index + 1)
        // Laps that only touch (end equals the next start) do not overlap.
        val overlapsPrevious = latestEnd?.let { it > lap.start } == true
        val overlapsNext = next?.let { it.start < lap.end } == true
        // Track the latest end so far, not just the previous end, so [0,10],[2,3],[5,6] drops all
        // three.
        latestEnd = latestEnd?.let { maxOf(it, lap.end) } ?: lap.end
        lap.takeUnless { overlapsPrevious || overlapsNext }
    }
}
