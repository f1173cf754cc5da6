// Stand-in for the Spotlight library (com.takusemba.spotlight.Target), written from this project's
// callers: one step of a spotlight, a hole of [shape] at [anchor] with the [overlay] view over it.
package com.takusemba.spotlight

import android.graphics.PointF
import android.view.View
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

class Target private constructor(
    /** The hole's centre in window coordinates. */
    val anchor: PointF,
    val shape: Shape,
    val overlay: View?
) {

    class Builder {
        private var anchor = PointF(0f, 0f)
        private var shape: Shape = Circle(100f)
        private var overlay: View? = null

        /** The centre of [view], as laid out now, in window coordinates. */
        fun setAnchor(view: View): Builder = apply {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            anchor = PointF(location[0] + view.width / 2f, location[1] + view.height / 2f)
        }

        /** [x], [y] in window coordinates. */
        fun setAnchor(x: Float, y: Float): Builder = apply { anchor = PointF(x, y) }

        fun setShape(shape: Shape): Builder = apply { this.shape = shape }

        /** The view shown over the whole spotlight while this target is the current one. */
        fun setOverlay(overlay: View): Builder = apply { this.overlay = overlay }

        fun build(): Target = Target(anchor, shape, overlay)
    }
}
