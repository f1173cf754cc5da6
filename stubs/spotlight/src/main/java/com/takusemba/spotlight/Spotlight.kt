// Stand-in for the Spotlight library (com.takusemba.spotlight.Spotlight), written from this
// project's callers: a view over a container that dims it with a background colour, cuts the
// current target's shape out of it and shows that target's overlay; next() moves to the following
// target (after the last one it finishes), finish() removes it.
package com.takusemba.spotlight

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class Spotlight private constructor(
    private val view: SpotlightView,
    private val targets: List<Target>,
    private val duration: Long,
    private val interpolator: TimeInterpolator,
    private val container: ViewGroup,
    private val listener: OnSpotlightListener?
) {
    /** The index of the target shown, or -1 before start and after the end. */
    private var current = -1

    fun start() {
        if (current != -1 || targets.isEmpty()) return
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.alpha = 0f
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
            duration = this@Spotlight.duration
            interpolator = this@Spotlight.interpolator
            start()
        }
        show(0)
        listener?.onStarted()
    }

    /** Shows the next target, or finishes after the last one. */
    fun next() {
        if (current == -1) return
        if (current + 1 < targets.size) show(current + 1) else finish()
    }

    fun finish() {
        if (current == -1) return
        current = -1
        view.removeAllViews()
        container.removeView(view)
        listener?.onEnded()
    }

    private fun show(index: Int) {
        current = index
        val target = targets[index]
        view.removeAllViews()
        target.overlay?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            view.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        view.target = target
        view.invalidate()
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var duration = 1000L
        private var interpolator: TimeInterpolator = DecelerateInterpolator(2f)
        @ColorInt
        private var backgroundColor: Int = 0x99000000.toInt()
        private var container: ViewGroup? = null
        private var listener: OnSpotlightListener? = null

        fun setTargets(targets: List<Target>): Builder = apply { this.targets = targets.toList() }

        fun setDuration(duration: Long): Builder = apply { this.duration = duration }

        fun setAnimation(interpolator: TimeInterpolator): Builder = apply { this.interpolator = interpolator }

        fun setBackgroundColorRes(@ColorRes backgroundColor: Int): Builder =
            apply { this.backgroundColor = ContextCompat.getColor(activity, backgroundColor) }

        /** The view group the spotlight covers; by default the activity's decor view. */
        fun setContainer(container: ViewGroup): Builder = apply { this.container = container }

        fun setOnSpotlightListener(listener: OnSpotlightListener): Builder = apply { this.listener = listener }

        fun build(): Spotlight {
            val container = container ?: activity.window.decorView as ViewGroup
            return Spotlight(SpotlightView(activity, backgroundColor), targets, duration, interpolator, container, listener)
        }
    }

    /** Draws the background with the current target's hole; takes every touch under it. */
    @SuppressLint("ViewConstructor")
    internal class SpotlightView(context: Context, @ColorInt private val backgroundColor: Int) : FrameLayout(context) {
        var target: Target? = null

        private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        init {
            setWillNotDraw(false)
            isClickable = true
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawColor(backgroundColor)
            val target = target ?: return
            val origin = IntArray(2).also { getLocationInWindow(it) }
            val point = PointF(target.anchor.x - origin[0], target.anchor.y - origin[1])
            target.shape.draw(canvas, point, 1f, holePaint)
        }
    }
}
