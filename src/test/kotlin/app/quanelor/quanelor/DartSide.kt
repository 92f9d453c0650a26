package app.quanelor.quanelor

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Plays the app's Dart side on MainActivity's messenger: sends calls and keeps what comes back. */
class DartSide(activity: MainActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** The native invokeMethod calls heard, as "channel method". */
    val heard = mutableListOf<Pair<String, Any?>>()

    fun listen(channel: String) = messenger.setDartHandler(channel) { heard += "$channel ${it.method}" to it.arguments }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.send(channel, MethodCall(method, arguments), it) }

    /** One call's answers: a value, "error:<code>" or "notImplemented". */
    class Reply : MethodChannel.Result {
        val answers = mutableListOf<Any?>()
        val value: Any? get() = answers.single()
        override fun success(result: Any?) { answers += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error:$errorCode" }
        override fun notImplemented() { answers += "notImplemented" }
    }
}
