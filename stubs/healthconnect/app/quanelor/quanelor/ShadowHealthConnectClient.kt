/*
 * Stand-in for the Health Connect service, which this machine does not have (Robolectric answers
 * its SDK as unavailable): a Robolectric shadow of HealthConnectClient's companion that answers
 * the SDK as available and hands the app's own, unchanged getOrCreate calls [HealthStore], the
 * served in-memory FakeHealthConnectClient of androidx.health.connect:connect-testing. Enable it
 * with @Config(shadows = [ShadowHealthConnectClient::class], instrumentedPackages = ["androidx.health.connect.client"]).
 */
package app.quanelor.quanelor

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        /** The store the app reads; a test or the example writes its records and grants in its fake. */
        var client = HealthStore()
    }
}

/**
 * The fake, except readRecord: the fake looks a record up by the reader's package and client id,
 * the service by the record's own id, as the app asks.
 */
class HealthStore(val fake: FakeHealthConnectClient = FakeHealthConnectClient()) : HealthConnectClient by fake {
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> {
        var token: String? = null
        do {
            val page = fake.readRecords(ReadRecordsRequest(recordType, TimeRangeFilter.after(Instant.EPOCH), pageToken = token))
            page.records.firstOrNull { it.metadata.id == recordId }?.let { return ReadRecordResponse(it) }
            token = page.pageToken
        } while (token != null)
        throw IllegalArgumentException("no record $recordId")
    }
}
