/*
 * Helpers that hide or show the system bars through a new WindowInsetsControllerCompat on each
 * call, plus a helper that sets a view's padding to zero.
 */
@file:JvmName("SystemUiManagementKt")

package pl.alretix.videopoint.reader.utils

import android.app.Activity
import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun Activity.hideSystemUi() {
    WindowInsetsControllerCompat(window, window.decorView).let { controller ->
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}

fun Activity.showSystemUi() {
    WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}

fun View.clearPadding() {
    setPadding(0, 0, 0, 0)
}
