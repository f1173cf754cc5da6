@file:JvmName("SingleClickListenerKt")

package pl.alretix.videopoint.reader.utils

import android.view.View

/**
 * This replaces any existing click listener on the view. The throttle lives in the listener, so
 * each call starts fresh.
 */
fun View.singleClick(l: (View) -> Unit) {
    setOnClickListener(SingleClickListener(l))
}
