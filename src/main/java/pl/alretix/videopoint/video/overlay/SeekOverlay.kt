package pl.alretix.videopoint.video.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import kotlin.math.max
import pl.alretix.videopoint.R
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.getPlural
import pl.alretix.videopoint.utils.msToSecs
import pl.alretix.videopoint.utils.setGone
import pl.alretix.videopoint.utils.setVisible

/**
 * Lies over the player view without taking its touches. A double tap on the player's left half
 * seeks back and on its right half forward, by the skip times in Settings (read at each tap), and
 * the skipped seconds show on that side for a moment.
 */
class SeekOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var playerView: DoubleTapPlayerView? = null
    private var player: Player? = null
    private val settings = Settings(context)

    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
        setPadding(48, 0, 48, 0)
        setGone()
    }

    private val hideLabel = Runnable { label.setGone() }

    init {
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun playerView(playerView: DoubleTapPlayerView) {
        this.playerView = playerView
    }

    fun player(player: Player) {
        this.player = player
    }

    fun onDoubleTap(x: Float) {
        val player = player ?: return
        val forwards = x > (playerView?.width ?: width) / 2f
        val skipMillis = if (forwards) settings.skipForwardsMillis else settings.skipBackwardsMillis
        // Clamped to 0 and, once known, to the track duration.
        val target = if (forwards) {
            val pos = player.currentPosition + skipMillis
            if (player.duration != C.TIME_UNSET && pos > player.duration) player.duration else pos
        } else max(player.currentPosition - skipMillis, 0)
        player.seekTo(target)

        label.text = (if (forwards) "+" else "−") +
            context.getPlural(R.plurals.seconds, skipMillis.msToSecs().toInt())
        (label.layoutParams as LayoutParams).gravity =
            Gravity.CENTER_VERTICAL or (if (forwards) Gravity.END else Gravity.START)
        label.requestLayout()
        label.setVisible()
        removeCallbacks(hideLabel)
        postDelayed(hideLabel, LABEL_MILLIS)
    }

    companion object {
        private const val LABEL_MILLIS = 750L
    }
}
