// Stand-in for the Readium Kotlin toolkit's org.readium.r2.navigator.util.EdgeTapNavigation
// (written from this project's call sites).
package org.readium.r2.navigator.util

import android.graphics.PointF
import android.view.View
import kotlin.math.max
import org.readium.r2.navigator.VisualNavigator

/**
 * Turns a tap near the left or right edge into a page turn. An edge is [edgeThresholdPercent] of
 * the view width, at least [minimumEdgeSize] pixels.
 */
class EdgeTapNavigation(
    private val navigator: VisualNavigator,
    private val minimumEdgeSize: Float = 80f,
    private val edgeThresholdPercent: Float = 0.3f,
    private val animatedTransition: Boolean = false
) {
    /** True when the tap at [point] in [view] turned the page. */
    fun onTap(point: PointF, view: View): Boolean {
        val width = view.width.toFloat()
        if (width <= 0f) return false
        val edge = max(minimumEdgeSize, width * edgeThresholdPercent).coerceAtMost(width / 2)
        return when {
            point.x < edge -> navigator.goBackward(animated = animatedTransition)
            point.x > width - edge -> navigator.goForward(animated = animatedTransition)
            else -> false
        }
    }
}
