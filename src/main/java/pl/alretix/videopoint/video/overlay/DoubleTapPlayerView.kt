package pl.alretix.videopoint.video.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.media3.ui.PlayerView

/**
 * A PlayerView that reads its own taps. PlayerView passes touches on only while its built-in
 * controller is in use, so here a single tap goes to the click listener and a double tap to the
 * SeekOverlay given by controller().
 */
class DoubleTapPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr) {

    private var seekOverlay: SeekOverlay? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        // Confirmed only once no second tap followed, so a double tap does not also click.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            seekOverlay?.onDoubleTap(e.x)
            return true
        }
    })

    fun controller(seekOverlay: SeekOverlay) {
        this.seekOverlay = seekOverlay
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)
}
