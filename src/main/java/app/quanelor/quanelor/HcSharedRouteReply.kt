/*
 * Carries a route read's status, optional points and the consent time window. toWire flattens
 * status, identity and points into a map and leaves consentSessionTime out.
 */
package app.quanelor.quanelor

import java.time.Instant
import kotlin.ranges.ClosedRange

internal data class HcSharedRouteReply(
    val status: String,
    val points: List<Map<String, Any>> = emptyList(),
    val consentSessionTime: ClosedRange<Instant>? = null,
) {
    fun toWire(identity: HcSharedRouteIdentity): Map<String, Any> =
        mapOf(
            "status" to status,
            "requestId" to identity.requestId,
            "sessionId" to identity.sessionId,
            "origin" to identity.origin,
            "points" to points,
        )
}
