/*
 * Reads workout sessions from Health Connect within a fixed millisecond window and, once all
 * session pages are read, collects optional per-session metrics for those sessions. preflight runs
 * first: it checks the SDK, caches the client and stores the granted permission set that later
 * gates each optional read. readPage turns each page of exercise records into item maps and also
 * appends a summary of every session to a shared list. summarize then reads distance, energy,
 * steps, heart rate, speed and cadence records across the span of all collected sessions, limited
 * to the sessions' source apps. It hands those records to bucketing helpers and returns a status
 * map, per-session metrics and any truncation reasons.
 */
package app.quanelor.quanelor

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

/**
 * Health Connect 운동 세션을 읽는 [HcRecordSource] 구현.
 *
 *  - **READ_EXERCISE만 필수**. 그 외 부가 메트릭 조회는 각각 try/catch로 격리되어, 한 타입이 실패해도
 *    나머지 메트릭 수집은 계속된다.
 *  - [startMs]/[endMs] 창 안의 세션만 읽는다.
 */
class HcExerciseSource(
    /** 평가 시점에 client를 얻도록 람다를 보존한다. */
    private val clientProvider: () -> HealthConnectClient,
    private val sdkAvailable: () -> Boolean,
    private val startMs: Long,
    private val endMs: Long,
    private val maxOptionalPages: Int = DEFAULT_MAX_OPTIONAL_PAGES,
    /** 권한 조회 실패, 부가 메트릭 절단/실패와 페이지 읽기 로그를 받는 로거. */
    private val logger: (String) -> Unit = { },
) : HcRecordSource {

    // Cached client, set by preflight or set lazily by readPage and readPagedResult when preflight
    // did not run first.
    private var client: HealthConnectClient? = null
    // Set only when the granted-permissions query throws; summarize then reports every optional
    // key as error without reading anything.
    private var permissionQueryFailed = false
    // Empty until preflight succeeds, so without preflight hasRead is false for every type and
    // every optional metric reads as denied.
    private var granted: Set<String> = emptySet()
    // Appended by every readPage call and not cleared by this class; summarize buckets all
    // optional records against this whole list.
    private val sessions = mutableListOf<HcSessionSummary>()
    // Maps a metric key to the cap reason returned by readAllPages; filled only on truncation and
    // reported as optionalCapped.
    private val cappedOptional = linkedMapOf<String, String>()

    // Returns null when reading may proceed, otherwise a reason code; the checks run in the order
    // SDK, client, permissions.
    override suspend fun preflight(): String? {
        if (!sdkAvailable()) return "sdk_unavailable"
        val c = clientProvider()
        client = c
        granted = try {
            c.permissionController.getGrantedPermissions()
        } catch (e: Exception) {
            // 권한 조회 자체가 실패하면 세션 읽기는 계속하고, 부가 메트릭은 summarize에서 error로 표시한다.
            permissionQueryFailed = true
            // Only the exception class name is logged.
            logger("HC granted-permissions query failed: ${e.javaClass.simpleName}")
            emptySet()
        }
        // The exercise permission is checked only when the query succeeded; after a failed query
        // preflight still returns null, and a missing permission surfaces later as
        // HcPermissionDeniedException from readPage.
        if (!permissionQueryFailed &&
            !granted.contains(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
        ) {
            return "no_workout_read_permission"
        }
        return null
    }

    // Reads one page of exercise sessions; a null token asks for the first page, and the returned
    // token drives the next call.
    override suspend fun readPage(token: String?): HcPage {
        val c = client ?: clientProvider().also { client = it }
        val timeRange = TimeRangeFilter.between(
            Instant.ofEpochMilli(startMs),
            Instant.ofEpochMilli(endMs),
        )
        val response = try {
            c.readRecords(
                ReadRecordsRequest(
                    recordType = ExerciseSessionRecord::class,
                    timeRangeFilter = timeRange,
                    pageToken = token,
                )
            )
        } catch (e: SecurityException) {
            // Wrapping SecurityException lets callers tell a denied permission apart from other
            // failures, which propagate unchanged.
            throw HcPermissionDeniedException(e)
        }
        // The mapping has a side effect: each record is also added to sessions, which summarize
        // needs later.
        val pageItems = response.records.map { record ->
            val originPackage = record.metadata.dataOrigin.packageName
            val sessionId = record.metadata.id
            val sessionStart = record.startTime.toEpochMilli()
            val sessionEnd = record.endTime.toEpochMilli()
            sessions.add(HcSessionSummary(sessionId, sessionStart, sessionEnd, originPackage))
            // Item shape reported per session; device is null when the record carries no device
            // metadata.
            mapOf<String, Any?>(
                "id" to sessionId,
                "startMs" to sessionStart,
                "endMs" to sessionEnd,
                "exerciseType" to record.exerciseType,
                "typeName" to exerciseTypeName(record.exerciseType),
                "title" to record.title,
                "originPackage" to originPackage,
                "device" to record.metadata.device?.model,
            )
        }
        // The count is the raw number of records on this page.
        return HcPage(
            response.records.size,
            response.pageToken,
            pageItems,
        )
    }

    // Works from the sessions list collected by readPage, not from items, so it belongs after all
    // pages are read.
    override suspend fun summarize(items: List<Map<String, Any?>>): Map<String, Any?> {
        val optionalStatus = linkedMapOf<String, String>()
        // With permissions unknown, no optional read is attempted; every key is marked error and
        // metrics stay empty.
        if (permissionQueryFailed) {
            for (key in OPTIONAL_KEYS) {
                optionalStatus[key] = wireKey(HcMetricStatus.ERROR)
            }
            return mapOf(
                "optional" to optionalStatus,
                "metrics" to emptyMap<String, Any>(),
                "permissionQuery" to "error",
            )
        }
        if (sessions.isEmpty()) {
            // 세션이 없으면 조회 없이 부여 여부만으로 상태를 채운다.
            for (key in OPTIONAL_KEYS) {
                // Without sessions nothing is read, so granted here only means the permission is
                // held.
                optionalStatus[key] = wireKey(if (hasReadFor(key)) HcMetricStatus.GRANTED else HcMetricStatus.DENIED)
            }
            return mapOf(
                "optional" to optionalStatus,
                "metrics" to emptyMap<String, Any>(),
                "permissionQuery" to "ok",
            )
        }

        // Blank origin package names are dropped; the set becomes the dataOriginFilter, so only
        // records written by the apps that wrote the sessions are read.
        val sourcePackages = sessions.map { it.originPackage }.filter { it.isNotEmpty() }.toSet()
        // One window from the earliest start to the latest end covers every session; for example,
        // sessions 10:00–10:30 and 14:00–15:00 give a 10:00–15:00 window that also spans the gap.
        val minStart = sessions.minOf { it.startMs }
        val maxEnd = sessions.maxOf { it.endMs }

        // totalCalories는 active보다 먼저 읽는다.
        val distanceBySession = readMetric(
            key = KEY_DISTANCE,
            type = DistanceRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toSample = { HcIntervalSample(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.distance.inMeters) },
        )
        val energyBySession = readEnergyMetric(
            key = KEY_TOTAL_CALORIES,
            type = TotalCaloriesBurnedRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toRecord = { r -> energyRecord(r, r.energy.inKilocalories) },
        )
        val activeEnergyBySession = readEnergyMetric(
            key = KEY_ACTIVE_CALORIES,
            type = ActiveCaloriesBurnedRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toRecord = { r -> energyRecord(r, r.energy.inKilocalories) },
        )
        val stepsBySession = readMetric(
            key = KEY_STEPS,
            type = StepsRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toSample = { HcIntervalSample(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.metadata.dataOrigin.packageName, it.count.toDouble()) },
        )
        val heartRateBySession = readSeries(
            key = KEY_HEART_RATE,
            type = HeartRateRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toSamples = { record ->
                val origin = record.metadata.dataOrigin.packageName
                record.samples.map { HcSeriesSample(it.time.toEpochMilli(), origin, it.beatsPerMinute.toDouble()) }
            },
        )
        val speedBySession = readSeries(
            key = KEY_SPEED,
            type = SpeedRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
            toSamples = { record ->
                val origin = record.metadata.dataOrigin.packageName
                record.samples.map { HcSeriesSample(it.time.toEpochMilli(), origin, it.speed.inMetersPerSecond) }
            },
        )
        // 케이던스는 절단 여부까지 cadenceFromPaged에 넘기도록 readPagedResult로 직접 읽는다.
        val cadenceResult = readPagedResult(
            key = KEY_CADENCE,
            type = StepsCadenceRecord::class,
            sourcePackages = sourcePackages,
            windowStart = minStart,
            windowEnd = maxEnd,
            status = optionalStatus,
        )
        // Cadence samples carry the cadence record's own metadata id. The capped reason is kept so
        // cadenceFromPaged can see truncation, and a denied or failed read leaves this null.
        val cadenceSamples = cadenceResult?.let { result ->
            HcPagedResult(
                result.records.flatMap { record ->
                    val origin = record.metadata.dataOrigin.packageName
                    val sessionId = record.metadata.id
                    record.samples.map { HcCadenceSample(sessionId, it.time.toEpochMilli(), origin, it.rate) }
                },
                result.capped,
            )
        }
        val cadenceBySession = cadenceFromPaged(sessions, cadenceSamples)

        // Insertion-ordered, so sessions appear in the order readPage collected them.
        val perSessionMetrics = linkedMapOf<String, Any>()
        for (s in sessions) {
            val perSession = mutableMapOf<String, Any>()
            distanceBySession[s.id]?.let { perSession["distanceM"] = it }
            putEnergy(perSession, "totalKcal", energyBySession[s.id])
            putEnergy(perSession, "activeKcal", activeEnergyBySession[s.id])
            stepsBySession[s.id]?.let { perSession["steps"] = it }
            heartRateBySession[s.id]?.let { samples ->
                perSession["hrSeries"] = samples.map { listOf(it.tMs, it.value) }
                // 20~240 bpm 밖의 값은 평균/최대 계산에서 뺀다.
                val bpms = samples.map { it.value }.filter { it > 20.0 && it < 240.0 }
                // The strict bounds also drop exactly 20 and 240; for example, samples 15, 100 and
                // 140 keep 100 and 140, giving avgHr 120 and maxHr 140.
                if (bpms.isNotEmpty()) {
                    // Math.round on a Double returns a Long, hence toInt.
                    perSession["avgHr"] = Math.round(bpms.sum() / bpms.size).toInt()
                    // bpms is non-empty here, so the 0.0 fallback is not reached.
                    perSession["maxHr"] = Math.round(bpms.maxOrNull() ?: 0.0).toInt()
                }
            }
            // The lambda parameter s shadows the session s; only each sample's time and value are
            // kept.
            speedBySession[s.id]?.let { perSession["speedSeries"] = it.map { s -> listOf(s.tMs, s.value) } }
            // Both cadence fields are written together from one cadenceFromPaged entry.
            cadenceBySession[s.id]?.let { perSession["avgCadenceSpm"] = it.spm; perSession["cadenceSampleCount"] = it.sampleCount }
            // Sessions without any metric are left out of metrics entirely.
            if (perSession.isNotEmpty()) perSessionMetrics[s.id] = perSession
        }

        // cappedOptional is a field, so it holds keys truncated during this call and during any
        // earlier summarize call on the same instance.
        return mapOf(
            "optional" to optionalStatus,
            "metrics" to perSessionMetrics,
            "permissionQuery" to "ok",
            "optionalCapped" to cappedOptional,
        )
    }

    // Checks against the set stored by preflight, using the permission string derived from the
    // record class.
    private fun hasRead(type: KClass<out Record>): Boolean =
        granted.contains(HealthPermission.getReadPermission(type))

    /** [OPTIONAL_KEYS]의 각 키가 자기 레코드 타입의 read permission을 받았는지 확인한다. */
    private fun hasReadFor(key: String): Boolean = when (key) {
        // Any key not listed here falls to false and so reports as denied.
        KEY_TOTAL_CALORIES -> hasRead(TotalCaloriesBurnedRecord::class)
        KEY_SPEED -> hasRead(SpeedRecord::class)
        KEY_STEPS -> hasRead(StepsRecord::class)
        KEY_HEART_RATE -> hasRead(HeartRateRecord::class)
        KEY_DISTANCE -> hasRead(DistanceRecord::class)
        KEY_CADENCE -> hasRead(StepsCadenceRecord::class)
        KEY_ACTIVE_CALORIES -> hasRead(ActiveCaloriesBurnedRecord::class)
        else -> false
    }

    /**
     * [type]의 레코드를 모두 읽어 [toSamples]로 시계열로 펼친 뒤 세션별로 나눈다.
     * 읽지 못했거나 절단된 메트릭은 빈 맵이다.
     */
    private suspend fun <T : Record> readSeries(
        key: String,
        type: KClass<T>,
        sourcePackages: Set<String>,
        windowStart: Long,
        windowEnd: Long,
        status: MutableMap<String, String>,
        toSamples: (T) -> List<HcSeriesSample>,
    ): Map<String, List<HcSeriesSample>> {
        // A null from readPaged means the metric was denied, failed or truncated, and it yields no
        // per-session series.
        val records = readPaged(key, type, sourcePackages, windowStart, windowEnd, status) ?: return emptyMap()
        return bucketSeriesByOrigin(sessions, records.flatMap(toSamples))
    }

    /**
     * [readSeries]의 구간 변형 — 각 레코드를 [HcIntervalSample] 하나로 바꿔 세션별로 집계한다.
     * 읽지 못했거나 절단된 메트릭은 빈 맵이다.
     */
    private suspend fun <T : Record> readMetric(
        key: String,
        type: KClass<T>,
        sourcePackages: Set<String>,
        windowStart: Long,
        windowEnd: Long,
        status: MutableMap<String, String>,
        toSample: (T) -> HcIntervalSample,
    ): Map<String, Double> {
        val records = readPaged(key, type, sourcePackages, windowStart, windowEnd, status) ?: return emptyMap()
        // Each record becomes one interval sample; for example, a steps record with count 1200
        // becomes value 1200.0 over that record's start and end.
        return aggregateIntervalByOrigin(sessions, records.map(toSample))
    }

    /**
     * [readMetric]의 에너지 변형 — 조회 창을 양쪽으로 1분 넓혀 읽고 세션별 에너지 값을 고른다.
     * 읽지 못했거나 절단된 메트릭은 빈 맵이다.
     */
    private suspend fun <T : Record> readEnergyMetric(
        key: String,
        type: KClass<T>,
        sourcePackages: Set<String>,
        windowStart: Long,
        windowEnd: Long,
        status: MutableMap<String, String>,
        toRecord: (T) -> HcEnergyRecord,
    ): Map<String, HcEnergyPick> {
        // The window is widened by HC_ENERGY_WORKOUT_TOLERANCE_MS on each side, so energy records
        // that start slightly before or end slightly after a session are still fetched.
        val records = readPaged(key, type, sourcePackages, windowStart - HC_ENERGY_WORKOUT_TOLERANCE_MS, windowEnd + HC_ENERGY_WORKOUT_TOLERANCE_MS, status) ?: return emptyMap()
        return selectSessionEnergyByOrigin(sessions, records.map(toRecord))
    }

    /** 절단되거나 실패한 메트릭은 값을 만들지 않도록(fail-closed) null을 돌려준다. */
    private suspend fun <T : Record> readPaged(
        key: String,
        type: KClass<T>,
        sourcePackages: Set<String>,
        windowStart: Long,
        windowEnd: Long,
        status: MutableMap<String, String>,
    ): List<T>? {
        val result = readPagedResult(key, type, sourcePackages, windowStart, windowEnd, status) ?: return null
        // A truncated read is dropped entirely rather than giving partial totals; its status
        // already says truncated.
        if (result.capped != null) return null
        return result.records
    }

    // Sets status[key] on every path (denied, truncated, granted or error) and returns the records
    // with the capped reason, or null when the read was denied or failed.
    private suspend fun <T : Record> readPagedResult(
        key: String,
        type: KClass<T>,
        sourcePackages: Set<String>,
        windowStart: Long,
        windowEnd: Long,
        status: MutableMap<String, String>,
    ): HcPagedResult<T>? {
        // No request is made without the read permission.
        if (!hasRead(type)) {
            status[key] = wireKey(HcMetricStatus.DENIED)
            return null
        }
        // heartRate 키만 더 높은 페이지 상한을 쓴다.
        val pageCap = hrAwarePageCap(key, maxOptionalPages)
        try {
            val c = client ?: clientProvider().also { client = it }
            // readAllPages drives the token loop up to pageCap pages; each lambda call returns
            // that page's records and its next token.
            val result = readAllPages(pageCap, logger) { pageToken ->
                val range = TimeRangeFilter.between(
                    Instant.ofEpochMilli(windowStart),
                    Instant.ofEpochMilli(windowEnd),
                )
                // Every page repeats the same range and origin filter, and only the token changes.
                val resp = c.readRecords(
                    ReadRecordsRequest(
                        recordType = type,
                        timeRangeFilter = range,
                        dataOriginFilter = sourcePackages.map { DataOrigin(it) }.toSet(),
                        pageToken = pageToken,
                    )
                )
                Pair(resp.records, resp.pageToken)
            }
            val capped = result.capped
            if (capped != null) {
                status[key] = wireKey(HcMetricStatus.TRUNCATED)
                cappedOptional[key] = capped
                logger("HC optional '$key' truncated ($capped) — 값 미제공(fail-closed)")
                // Unlike readPaged, this returns the partial result, which the cadence path uses.
                return result
            }
            // Granted here means every page was read within the cap.
            status[key] = wireKey(HcMetricStatus.GRANTED)
            return result
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, so coroutine cancellation is not turned into an
            // error status.
            throw e
        } catch (e: Exception) {
            // 이 키 하나만 error로 표시하고 나머지 메트릭 수집은 계속된다. 예외 타입만 기록한다.
            logger("HC optional metric '$key' read failed: ${e.javaClass.simpleName}")
            status[key] = wireKey(HcMetricStatus.ERROR)
            return null
        }
    }

    companion object {
        /**
         * Page cap for every optional metric except heartRate when the constructor leaves
         * maxOptionalPages at its default.
         */
        const val DEFAULT_MAX_OPTIONAL_PAGES = 30
        /**
         * Minimum page cap for heartRate, applied by hrAwarePageCap.
         */
        const val MAX_HR_PAGES = 120

        /**
         * The optional metric keys, used in OPTIONAL_KEYS, hasReadFor and the readMetric and
         * readSeries calls, and reported in optional and optionalCapped.
         */
        const val KEY_DISTANCE = "distance"
        const val KEY_TOTAL_CALORIES = "totalCalories"
        const val KEY_ACTIVE_CALORIES = "activeCalories"
        const val KEY_STEPS = "steps"
        const val KEY_HEART_RATE = "heartRate"
        const val KEY_SPEED = "speed"
        const val KEY_CADENCE = "cadence"

        /** summarize가 상태를 보고하는 부가 메트릭 키. */
        val OPTIONAL_KEYS = listOf(KEY_DISTANCE, KEY_TOTAL_CALORIES, KEY_ACTIVE_CALORIES, KEY_STEPS, KEY_HEART_RATE, KEY_SPEED, KEY_CADENCE)

        /** "heartRate" 키만 상한을 최소 [MAX_HR_PAGES]로 올리고, 나머지 키는 [maxOptionalPages]를 그대로 쓴다. */
        fun hrAwarePageCap(key: String, maxOptionalPages: Int): Int =
            if (key == KEY_HEART_RATE) maxOf(maxOptionalPages, MAX_HR_PAGES) else maxOptionalPages

        /** Health Connect exerciseType 값을 이름 문자열로 바꾼다. */
        fun exerciseTypeName(type: Int): String = when (type) {
            // Only these eight types get their own name; every other value maps to OTHER.
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "BIKING"
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "BIKING_STATIONARY"
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "HIKING"
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "WALKING"
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "RUNNING"
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "RUNNING_TREADMILL"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "SWIMMING_OPEN_WATER"
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "SWIMMING_POOL"
            else -> "OTHER"
        }

        /** 총/활동 칼로리 레코드를 공통 [HcEnergyRecord] 형태로 바꾼다. */
        fun energyRecord(r: Record, kcal: Double): HcEnergyRecord {
            // Any other record type throws IllegalStateException through error. kcal comes in
            // separately because the caller reads energy from the typed record.
            val (start, end) = when (r) {
                is TotalCaloriesBurnedRecord -> r.startTime to r.endTime
                is ActiveCaloriesBurnedRecord -> r.startTime to r.endTime
                else -> error("energy record expected")
            }
            // Carries the id, span, origin, kcal, last-modified millis and client record version
            // for selectSessionEnergyByOrigin.
            return HcEnergyRecord(
                r.metadata.id,
                start.toEpochMilli(),
                end.toEpochMilli(),
                r.metadata.dataOrigin.packageName,
                kcal,
                r.metadata.lastModifiedTime.toEpochMilli(),
                r.metadata.clientRecordVersion,
            )
        }

        /** 값이 있으면 [key]에 넣고, 값 없이 미해결이면 `<key>Unresolved = true`를 넣는다. */
        fun putEnergy(per: MutableMap<String, Any>, key: String, pick: HcEnergyPick?) {
            // A null pick adds nothing, a value takes precedence over the unresolved flag, and a
            // pick with neither adds nothing.
            if (pick != null) {
                val value = pick.value
                if (value != null) {
                    per[key] = value
                    return
                }
                if (pick.unresolved) {
                    per[key + "Unresolved"] = true
                }
            }
        }
    }
}
