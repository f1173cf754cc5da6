package pl.alretix.videopoint.views.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout laid out left to right whatever the locale, so that the player controls keep
 * their order (back on the left, forward on the right) in right-to-left languages too.
 */
class ForcedLTRFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        layoutDirection = LAYOUT_DIRECTION_LTR
    }
}
