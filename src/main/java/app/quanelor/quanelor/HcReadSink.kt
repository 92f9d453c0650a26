package app.quanelor.quanelor

/** Reply target for one read. */
interface HcReadSink {
    /**
     * Each read calls either this or error, at most once.
     */
    fun success(reply: Map<String, Any?>)
    fun error(code: String, message: String)
}
