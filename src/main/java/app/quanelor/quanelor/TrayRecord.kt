package app.quanelor.quanelor

/** One notification in the tray as read by [NotificationTrayBridge]. */
data class TrayRecord(
    val id: Int,
    val tag: String?,
    val postTime: Long,
    val channelId: String?,
    val title: String?,
    val text: String?,
) {
    /** The map each entry of the `active` reply carries. */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "tag" to tag,
        "postTime" to postTime,
        "channelId" to channelId,
        "title" to title,
        "text" to text,
    )
}
