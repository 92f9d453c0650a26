package app.quanelor.quanelor

/** One series sample: epoch millis, origin package and value. */
data class HcSeriesSample(val tMs: Long, val originPackage: String, val value: Double)
