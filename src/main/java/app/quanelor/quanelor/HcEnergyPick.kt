package app.quanelor.quanelor

/** 에너지 선별 결과 — 선택된 값(없으면 null)과 판정 불가 여부. */
data class HcEnergyPick(val value: Double?, val unresolved: Boolean)
