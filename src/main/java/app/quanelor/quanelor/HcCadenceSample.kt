package app.quanelor.quanelor

/** 케이던스 샘플 — 레코드 id, 시각(tMs), 출처 패키지, rate. */
data class HcCadenceSample(
    val recordId: String,
    val tMs: Long,
    val originPackage: String,
    val rate: Double,
)
