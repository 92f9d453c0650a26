/*
 * Passes a read's reply or error to its Flutter result through a main-looper post, so a read may
 * finish on any thread while its result is answered on the main one.
 */
package app.quanelor.quanelor

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/** Answers one read's method-channel [result] on the main thread. */
class HcChannelReadSink(private val result: MethodChannel.Result) : HcReadSink {
    private val main = Handler(Looper.getMainLooper())

    override fun success(reply: Map<String, Any?>) {
        main.post { result.success(reply) }
    }

    override fun error(code: String, message: String) {
        main.post { result.error(code, message, null) }
    }
}
