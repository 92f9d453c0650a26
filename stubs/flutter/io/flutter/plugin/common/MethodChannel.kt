/*
 * Stand-in for Flutter's MethodChannel: a named channel on the stand-in [BinaryMessenger].
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * Runs the Dart handler at once here; Flutter delivers it asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.deliverToDart(name, MethodCall(method, arguments))
}
