package app.quanelor.quanelor

/**
 * One session summary: id, start/end epoch millis and origin package.
 */
data class HcSessionSummary(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val originPackage: String,
)
