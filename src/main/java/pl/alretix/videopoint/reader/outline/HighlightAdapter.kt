/*
 * Shows a publication's highlights as RecyclerView rows, each with its chapter title, quoted text,
 * an optional note, a tint colour and a page number. ListAdapter compares each submitted list
 * against the current one using HighlightsDiff. Stable ids come from the bookmark id. Each row
 * finds its chapter title by matching the highlight's href against the publication's outline. Taps
 * on a row and on its overflow control are passed back to the two callbacks given to the
 * constructor.
 */
package pl.alretix.videopoint.reader.outline

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.shared.publication.Publication
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ItemHighlightBinding
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.reader.utils.extensions.outlineTitle
import pl.alretix.videopoint.utils.context
import pl.alretix.videopoint.utils.getStateList

class HighlightAdapter(private val publication: Publication,
                       private val onHighlightSelected: (ReaderBookmark) -> Unit,
                       private val onOverflowClick: (ReaderBookmark) -> Unit) : ListAdapter<ReaderBookmark, HighlightAdapter.ViewHolder>(HighlightsDiff()) {

    init {
        // With stable ids on, getItemId must return a value unique to each bookmark, so the
        // bookmark's own id is used.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemHighlightBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemId(position: Int): Long {
        // Throws if any submitted bookmark has a null id.
        return getItem(position).id!!.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val highlight = getItem(position)
        holder.bind(highlight)
    }

    /**
     * Returns the title of the first top-level table-of-contents link whose href matches exactly,
     * then tries the reading order. It returns null when nothing matches, which leaves the chapter
     * label empty.
     */
    private fun getBookSpineItem(href: String): String? {
        for (resource in publication.tableOfContents)
            if (resource.href == href) {
                return resource.outlineTitle
            }

        for (resource in publication.readingOrder)
            if (resource.href == href) {
                return resource.outlineTitle
            }

        return null
    }


    inner class ViewHolder(val binding: ItemHighlightBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(highlight: ReaderBookmark) {

            // A null href skips the lookup, so the chapter label is cleared.
            val chapter = highlight.href?.let { getBookSpineItem(it) }

            with(binding) {
                this.chapter.text = chapter
                this.quote.text = highlight.locator.text.highlight
                // The note is hidden when it is null or empty. Its HTML is converted to plain text
                // so that tags never appear.
                this.description.visibility = if (!highlight.description.isNullOrEmpty()) View.VISIBLE else View.GONE
                this.description.text = highlight.description?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }

                // Without a tint, both colours are cleared explicitly, because a recycled holder
                // would otherwise keep the colour from the previous row.
                highlight.tint?.let { tint ->
                    this.iconNote.setColorFilter(tint)
                    this.quoteTint.backgroundTintList = getStateList(tint)
                } ?: run {
                    this.iconNote.clearColorFilter()
                    this.quoteTint.backgroundTintList = null
                }

                // When the locator has no position, the page label is set to null.
                this.page.text = highlight.locator.locations.position?.let {
                    context.getString(R.string.page_value, it)
                }

                // A tap on the larger overlay is forwarded as a click on the overflow button, so
                // both reach the same callback.
                binding.overflowOverlay.setOnClickListener {
                    binding.overflow.performClick()
                    binding.overflow.invalidate()
                }

                // This runs after layout, so getHitRect reads real bounds. The overflow listener
                // is bound here, to this row's highlight.
                binding.overflowOverlay.post {
                    val bounds = Rect()

                    binding.overflow.setOnClickListener {
                        onOverflowClick(highlight)
                    }

                    binding.overflowOverlay.getHitRect(bounds)
                    TouchDelegate(bounds, binding.overflow)
                }

                this.root.setOnClickListener {
                    onHighlightSelected(highlight)
                }
            }
        }
    }
}
