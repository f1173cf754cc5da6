package pl.alretix.videopoint.views.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView

/**
 * An image view (shape and stroke from its style) that shows a cover.
 */
class StyledImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr) {

    /**
     * Loads the cover at [uri] into this view; Glide loads it off the main thread.
     */
    fun loadCover(uri: Uri) {
        Glide.with(this).load(uri).into(this)
    }
}
