// Stand-in for the Flutter engine's embedding API (io.flutter.plugin.common.MethodChannel):
// a named channel over a BinaryMessenger; calls run synchronously on the calling thread.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setNativeHandler(name, handler)
    }

    /** Sends [method] to the Dart side; [callback] gets the Dart side's answer. */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.sendToDart(name, MethodCall(method, arguments), callback)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
