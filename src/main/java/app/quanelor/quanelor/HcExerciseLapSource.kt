/*
 * Reads one Health Connect exercise session and reports its valid laps as a single tagged result.
 * preflight checks SDK availability, then read permission; readPage fetches the session, confirms
 * its id and origin, rechecks permission and filters laps through validExerciseLaps. forDevice
 * binds the injected platform functions to a real client.
 */
package app.quanelor.quanelor

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord

class HcExerciseLapSource(
    private val sessionId: String,
    private val origin: String,
    private val recordId: String,
    private val sdkAvailable: () -> Boolean,
    private val hasReadPermission: suspend () -> Boolean,
    private val readSession: suspend (String) -> ExerciseSessionRecord,
) : HcRecordSource {
    override suspend fun preflight(): String? = when {
        !sdkAvailable() -> "sdk_unavailable"
        !hasReadPermission() -> "permission_denied"
        else -> null
    }

    override suspend fun readPage(token: String?): HcPage {
        // A SecurityException from the read becomes permission_denied; other exceptions propagate
        // to the caller.
        val record: ExerciseSessionRecord? = try {
            readSession(sessionId)
        } catch (_: SecurityException) {
            null
        }
        val result = when {
            record == null -> mapOf("status" to "permission_denied")
            // Both the record id and the writing app's package must match what this source was
            // built with.
            record.metadata.id != sessionId || record.metadata.dataOrigin.packageName != origin -> mapOf("status" to "identity_mismatch")
            // Checked again after the read; a permission lost meanwhile yields permission_denied.
            !hasReadPermission() -> mapOf("status" to "permission_denied")
            else -> mapOf("status" to "ok", "laps" to validExerciseLaps(
                record.startTime,
                record.endTime,
                record.laps.map { HcExerciseLap(it.startTime, it.endTime, it.length?.inMeters) },
            ).map(HcExerciseLap::toWire))
        }
        // Every outcome becomes one item tagged with sessionId, origin and recordId; the token is
        // not used.
        return HcPage(1, null, listOf(result + mapOf("sessionId" to sessionId, "origin" to origin, "recordId" to recordId)))
    }

    companion object {
        fun forDevice(context: Context, sessionId: String, origin: String, recordId: String): HcExerciseLapSource {
            // Lazy: the client is created only when a permission or read lambda first runs.
            val client by lazy { HealthConnectClient.getOrCreate(context) }
            val readPermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
            return HcExerciseLapSource(
                sessionId,
                origin,
                recordId,
                { HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE },
                { readPermission in client.permissionController.getGrantedPermissions() },
                { id -> client.readRecord(ExerciseSessionRecord::class, id).record },
            )
        }
    }
}
