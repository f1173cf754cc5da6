/*
 * Turns a (Any?) -> Unit function into a lifecycle Observer, sending each changed value to that
 * function. Equality and hashing depend only on the wrapped function, so two adapters built around
 * one function count as the same observer.
 */
package pl.alretix.videopoint.video

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class VideoObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    /**
     * let only passes value through, null included, to the wrapped function.
     */
    override fun onChanged(value: Any?) = value.let { function(it) }

    /**
     * Exposes the wrapped function so equals can compare delegates across adapters.
     */
    override fun getFunctionDelegate(): Function<*> = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    /**
     * Hashes the wrapped function, keeping hashCode consistent with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
