package app.quanelor.quanelor

/** 케이던스 평균 결과 — spm 과 평균에 쓰인 샘플 수. */
data class HcCadenceAverage(val spm: Int, val sampleCount: Int)
