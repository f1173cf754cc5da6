// Stand-in for the Flutter engine's embedding API (io.flutter.plugin.common.BinaryMessenger):
// messages are MethodCall objects passed in-process, not encoded bytes. The native side registers
// handlers through MethodChannel; a caller playing the Dart side hands calls to them with callNative,
// and answers the native side's calls with a handler set by setDartHandler. Every call sent to Dart
// is printed and kept in sentToDart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val nativeHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Channel name and call of each invokeMethod made by the native side, in order. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    internal fun setNativeHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** Dart side: sets the handler that answers the native side's calls on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /**
     * Dart side: hands [method] with [arguments] to the handler registered on [channel]; with no
     * handler the result gets notImplemented, as a call to an unregistered channel does.
     */
    fun callNative(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = nativeHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    internal fun sendToDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        println("native -> Dart [$channel] ${call.method} ${call.arguments}")
        sentToDart.add(channel to call)
        val handler = dartHandlers[channel]
        when {
            handler != null -> handler.onMethodCall(call, callback ?: IgnoredResult)
            callback != null -> callback.notImplemented()
        }
    }

    private object IgnoredResult : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}
