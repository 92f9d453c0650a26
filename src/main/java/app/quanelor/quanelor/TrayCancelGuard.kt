package app.quanelor.quanelor

/**
 * Cancels a tray notification only while it is unchanged: the same id and tag still posted at the
 * same postTime.
 */
object TrayCancelGuard {
    /** Reads the tray afresh; true when the notification was still there and is now cancelled. */
    fun cancelIfUnchanged(
        readActive: () -> List<TrayRecord>,
        cancel: (tag: String?, id: Int) -> Unit,
        id: Int,
        tag: String?,
        postTime: Long,
    ): Boolean {
        val unchanged = readActive().any { it.id == id && it.tag == tag && it.postTime == postTime }
        if (unchanged) cancel(tag, id)
        return unchanged
    }
}
