/*
 * Runs a click action and drops any later clicks that come within 2500 ms of the last accepted
 * one.
 */
@file:JvmName("SingleClickListenerKt")

package pl.alretix.videopoint.reader.utils

import android.view.View

class SingleClickListener(
        private val click: (v: View) -> Unit
) : View.OnClickListener {

    private var lastClick: Long = 0

    override fun onClick(v: View) {
        // lastClick starts at 0, so the first click always passes. After a click accepted at t, a
        // click at t+1000 is dropped and doesn't restart the wait, and one at t+2600 runs.
        if (lastClickTimeout > DOUBLE_CLICK_TIMEOUT) {
            lastClick = System.currentTimeMillis()
            click(v)
        }
    }

    private val lastClickTimeout: Long
        get() = System.currentTimeMillis() - lastClick

    companion object {
        private const val DOUBLE_CLICK_TIMEOUT = 2500
    }
}

fun View.singleClick(l: (View) -> Unit) {
    setOnClickListener(SingleClickListener(l))
}
