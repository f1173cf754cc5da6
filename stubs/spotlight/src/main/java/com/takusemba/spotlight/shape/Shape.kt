// Stand-in for the Spotlight library (com.takusemba.spotlight.shape.Shape), written from this
// project's callers: the hole a target cuts into the spotlight's background.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

interface Shape {
    /** Draws the hole centred on [point], grown to [value] (0..1) of its size. */
    fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint)
}
