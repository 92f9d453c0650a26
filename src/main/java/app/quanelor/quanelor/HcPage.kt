package app.quanelor.quanelor

/**
 * One fetched page: record count, token for the next page, and [items] as raw per-record
 * maps (empty by default).
 */
data class HcPage(val records: Int, val nextToken: String?, val items: List<Map<String, Any?>> = emptyList())
