/*
 * Reads one exercise session by id and turns its route into a reply. SDK availability is checked
 * before any client call. The record is then matched against the requested identity before its
 * route result is examined.
 */
package app.quanelor.quanelor

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord

internal class HcSharedExerciseRouteSource(
    private val sdkStatus: () -> Int,
    private val clientProvider: () -> HealthConnectClient,
) {
    suspend fun read(identity: HcSharedRouteIdentity): HcSharedRouteReply {
        val status = sdkStatus()
        // The update-required check must come first: that status is also not SDK_AVAILABLE, so
        // checked second it would be reported as sdk_unavailable.
        if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            return HcSharedRouteReply(status = "sdk_update_required")
        }
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            return HcSharedRouteReply(status = "sdk_unavailable")
        }

        // Exceptions from readRecord are not caught here and reach the caller.
        val response =
            clientProvider().readRecord(ExerciseSessionRecord::class, identity.sessionId)
        val record = response.record
        val metadata = record.metadata
        // Both the record id and the origin package name must match the request, or no route data
        // is returned.
        if (metadata.id != identity.sessionId ||
            metadata.dataOrigin.packageName != identity.origin
        ) {
            return HcSharedRouteReply(status = "identity_mismatch")
        }

        // The same session window filters points in routeReply and is returned with
        // consent_required, so the consent path can filter with the same bounds.
        val sessionTime = record.startTime..record.endTime
        return when (val result = record.exerciseRouteResult) {
            is ExerciseRouteResult.Data ->
                routeReply(
                    route = result.exerciseRoute,
                    sessionTime = sessionTime,
                )
            is ExerciseRouteResult.NoData -> HcSharedRouteReply(status = "no_data")
            is ExerciseRouteResult.ConsentRequired ->
                HcSharedRouteReply(
                    status = "consent_required",
                    consentSessionTime = sessionTime,
                )
            else -> HcSharedRouteReply(status = "read_failed")
        }
    }
}
