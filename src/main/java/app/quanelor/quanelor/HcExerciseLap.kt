/*
 * Holds one lap's time span and optional length, and converts it to a map.
 */
package app.quanelor.quanelor

import java.time.Duration
import java.time.Instant

data class HcExerciseLap(
    val start: Instant,
    val end: Instant,
    val lengthM: Double?
) {
    fun toWire(): Map<String, Any> = buildMap {
        put("durationMs", Duration.between(start, end).toMillis())
        // Omitted unless finite and positive.
        lengthM?.takeIf { it.isFinite() && it > 0 }?.let { put("lengthM", it) }
    }
}
