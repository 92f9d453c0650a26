/*
 * Turns a Health Connect exercise route into a reply. routeReply keeps only locations inside the
 * session window with valid coordinates, sorts them by time, thins them with downsampleEven and
 * turns each into a map. consentRouteReply first checks the consent outcome and the echoed session
 * id, then decodes the route and hands it to routeReply.
 */
package app.quanelor.quanelor

import androidx.health.connect.client.records.ExerciseRoute
import java.time.Instant
import kotlin.ranges.ClosedRange

internal fun routeReply(
    route: ExerciseRoute,
    sessionTime: ClosedRange<Instant>,
): HcSharedRouteReply {
    val usableLocations = route.route
        .filter { it.time in sessionTime }
        .filter {
            it.latitude in -90.0..90.0 &&
                it.longitude in -180.0..180.0
        }
        .sortedBy(ExerciseRoute.Location::time)
    // At least two usable locations are needed, so an empty or single-point route gives no_data.
    if (usableLocations.size < 2) return HcSharedRouteReply(status = "no_data")

    val points = downsampleEven(usableLocations, 600)
        .map { location ->
            buildMap<String, Any> {
                put("lat", location.latitude)
                put("lng", location.longitude)
                put("timeMs", location.time.toEpochMilli())
                // Altitude is added only when present and finite, so NaN or infinite values never
                // reach the map.
                location.altitude
                    ?.inMeters
                    ?.takeIf { it.isFinite() }
                    ?.let { put("altitudeM", it) }
            }
        }
    return HcSharedRouteReply(status = "data", points = points)
}

internal fun consentRouteReply(
    approved: Boolean,
    sessionId: String,
    sessionTime: ClosedRange<Instant>,
    echoedSession: () -> String?,
    decodeRoute: () -> ExerciseRoute?,
): HcSharedRouteReply {
    if (!approved) return HcSharedRouteReply(status = "not_obtained")
    // A missing echoed session id is accepted; only a differing one is rejected.
    val echoed = echoedSession()
    if (echoed != null && echoed != sessionId) {
        return HcSharedRouteReply(status = "identity_mismatch")
    }
    // A route that fails to decode counts as not obtained.
    val route = decodeRoute() ?: return HcSharedRouteReply(status = "not_obtained")
    return routeReply(route, sessionTime)
}
