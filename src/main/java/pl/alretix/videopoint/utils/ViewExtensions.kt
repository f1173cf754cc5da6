package pl.alretix.videopoint.utils

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.annotation.ColorInt
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

/**
 * Shows the list and scrolls it so that [position] is in view.
 */
fun RecyclerView.setVisibleAndScroll(position: Int) {
    setVisible()
    scrollToPosition(position)
}

/**
 * Multiplies the distance a drag has to travel before the pager takes it as a page swipe by
 * [factor], so that drags meant for the pages' own content don't turn the page. ViewPager2 keeps
 * that distance in its inner RecyclerView, which it does not expose.
 */
fun ViewPager2.reduceSensitivity(factor: Int) {
    val recyclerView = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        .apply { isAccessible = true }.get(this) as RecyclerView
    val touchSlop = RecyclerView::class.java.getDeclaredField("mTouchSlop").apply { isAccessible = true }
    touchSlop.set(recyclerView, touchSlop.get(recyclerView) as Int * factor)
}

fun WindowInsets.getSystemBarInsetsCompat(): Insets =
    WindowInsetsCompat.toWindowInsetsCompat(this).getInsets(WindowInsetsCompat.Type.systemBars())

/**
 * Light or dark system bar content for a night or day background.
 */
fun setSystemBars(window: Window, isNight: Boolean) = window.setLightStatusBar(isNight)

fun Window.setSystemBarsBackgroundColor(@ColorInt color: Int) {
    statusBarColor = color
    navigationBarColor = color
}

fun getStateList(@ColorInt color: Int): ColorStateList = color.stateList

val ViewBinding.context: Context
    @JvmName("bindingContext") get() = root.context

fun ViewBinding.getContext(): Context = root.context
