package app.quanelor.quanelor

/**
 * The data seam the read controller drives.
 */
interface HcRecordSource {
    /** Non-null error if the store can't be read at all; aborts before paging. */
    suspend fun preflight(): String?
    /**
     * Read one page for [token] (null for the first page). A null or empty nextToken in the
     * returned [HcPage] ends the read.
     */
    suspend fun readPage(token: String?): HcPage
    /**
     * Summarize the accumulated per-item records [items] into aggregate stats. Invoked once,
     * AFTER the loop (the caps bound the aggregated records), with the items collected across
     * all pages. Default contributes none. The returned keys are merged over the controller's
     * own keys. A CancellationException is rethrown by the controller; any other exception is
     * folded into an `optionalError` key.
     */
    suspend fun summarize(items: List<Map<String, Any?>>): Map<String, Any?> = emptyMap()
}
