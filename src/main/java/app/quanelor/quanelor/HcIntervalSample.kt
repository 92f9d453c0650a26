package app.quanelor.quanelor

/** One interval of an interval-typed metric, carrying its provenance. */
data class HcIntervalSample(
    val startMs: Long,
    val endMs: Long,
    val originPackage: String,
    val value: Double,
)
