/*
 * Exposes the Android notification tray to Flutter over a method channel. active lists current
 * notifications as maps, and deviceTimeZone returns the system zone id. cancelIfUnchanged passes
 * id, tag and post time to TrayCancelGuard along with lambdas that read the tray and cancel a
 * notification. The tray is read fresh on each call, and any exception from a handler is answered
 * as TRAY_FAIL.
 */
package app.quanelor.quanelor

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.ZoneId

/**
 * rv/notification_tray: reads the Android notification tray live and keeps no
 * state of its own. `cancelIfUnchanged` cancels a notification only while it
 * is still unchanged in the tray.
 */
class NotificationTrayBridge(private val context: Context) {
    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "active" -> result.success(readActive().map(TrayRecord::toMap))
                    "deviceTimeZone" -> result.success(ZoneId.systemDefault().id)
                    "cancelIfUnchanged" -> {
                        // Numeric arguments are read as any Number and converted, so both Int and
                        // Long values from the caller are accepted. A non-number becomes null.
                        val id = call.argument<Any>("id").asIntOrNull()
                        val tag = call.argument<String>("tag")
                        val postTime = call.argument<Any>("postTime").asLongOrNull()
                        // A missing or non-numeric id or postTime answers false rather than an
                        // error.
                        if (id != null && postTime != null) {
                            result.success(cancelIfUnchanged(id, tag, postTime))
                        } else {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            } catch (error: Throwable) {
                // This also catches a failed cast, for example a non-string tag, and reports it
                // with the exception message.
                result.error("TRAY_FAIL", error.message, null)
            }
        }
    }

    private fun manager(): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The freshly read tray, each entry with its post time. */
    private fun readActive(): List<TrayRecord> =
        manager().activeNotifications.map { sbn ->
            val notification = sbn.notification
            TrayRecord(
                id = sbn.id,
                tag = sbn.tag,
                postTime = sbn.postTime,
                channelId = notification.channelId,
                title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
                text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            )
        }

    /**
     * readActive is passed as a lambda so the guard can read the tray at check time. The cancel
     * lambda takes tag first, then id, the order NotificationManager.cancel expects.
     */
    private fun cancelIfUnchanged(id: Int, tag: String?, postTime: Long): Boolean =
        TrayCancelGuard.cancelIfUnchanged(
            { readActive() },
            { cancelTag, cancelId -> manager().cancel(cancelTag, cancelId) },
            id,
            tag,
            postTime,
        )

    /**
     * Anything that is not a Number yields null; for example, the string "5" gives null.
     */
    private fun Any?.asIntOrNull(): Int? = (this as? Number)?.toInt()
    private fun Any?.asLongOrNull(): Long? = (this as? Number)?.toLong()

    companion object {
        // Name of the method channel that register listens on.
        const val CHANNEL = "rv/notification_tray"
    }
}
