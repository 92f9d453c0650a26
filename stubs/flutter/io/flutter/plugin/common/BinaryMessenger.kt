/*
 * Stand-in for the Flutter engine's messenger: Flutter's embedding is not served here. It routes
 * method calls in-process, with no codec. The Dart side, here whoever calls [send] (the example
 * and the tests), reaches the handler registered for that channel and gets its answer back; a
 * native invokeMethod reaches the handler the Dart side set with [setDartHandler].
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    /** Native side: [handler] answers the calls sent on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** Dart side: sends [call] on [channel]; with no handler there the answer is notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        nativeHandlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }

    /** Dart side: [handler] hears the native invokeMethod calls on [channel]. */
    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    internal fun deliverToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call)
    }
}
