// Stand-in for the Spotlight library (com.takusemba.spotlight.shape.RoundedRectangle), written from
// this project's callers: a rectangular hole of [height] x [width] pixels with corners of [radius].
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF

class RoundedRectangle(
    private val height: Float,
    private val width: Float,
    private val radius: Float
) : Shape {
    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
        val halfWidth = width / 2 * value
        val halfHeight = height / 2 * value
        val rect = RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
