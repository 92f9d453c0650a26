package app.quanelor.quanelor

/**
 * Paged local read plus a [capped] diagnostic.
 */
data class HcPagedResult<T>(val records: List<T>, val capped: String?)
