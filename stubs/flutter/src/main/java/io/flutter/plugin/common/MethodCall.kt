// Stand-in for the Flutter engine's embedding API (io.flutter.plugin.common.MethodCall):
// a method name and its arguments, a map when the call has named arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The named argument [key]; null when absent or when the call has no arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
