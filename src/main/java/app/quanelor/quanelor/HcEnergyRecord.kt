package app.quanelor.quanelor

/** 에너지 선별 후보 — 값과 선별에 쓰이는 메타데이터. */
data class HcEnergyRecord(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val originPackage: String,
    val value: Double,
    val lastModifiedMs: Long? = null,
    val clientRecordVersion: Long = 0,
)
