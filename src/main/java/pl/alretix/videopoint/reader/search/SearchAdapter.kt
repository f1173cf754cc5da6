/*
 * Renders Readium search hits in a paged list and reports a tapped hit through the constructor
 * callback. PagingData supplies each Locator; onBindViewHolder passes it to ViewHolder.bind, which
 * fills the chapter title and the excerpt and attaches the click handler.
 */
package pl.alretix.videopoint.reader.search

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.shared.publication.Locator
import pl.alretix.videopoint.databinding.ItemSearchBinding
import pl.alretix.videopoint.reader.utils.singleClick

class SearchAdapter(
        private val onSearchSelected: (Locator) -> Unit
) : PagingDataAdapter<Locator, SearchAdapter.ViewHolder>(ItemCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem returns null for a placeholder, and then the holder is left as it was instead of
        // being rebound.
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * Both checks use Locator equality, so a hit counts as the same item only when every field
     * matches.
     */
    private class ItemCallback : DiffUtil.ItemCallback<Locator>() {

        override fun areItemsTheSame(oldItem: Locator, newItem: Locator): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: Locator, newItem: Locator): Boolean = oldItem == newItem
    }

    inner class ViewHolder(
            val binding: ItemSearchBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(locator: Locator) {
            binding.chapter.text = locator.title ?: ""

            // The bold span covers the whole match, from 0 to its length.
            val highlightedText = SpannableString(locator.text.highlight).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The excerpt reads "..." + before + bold match + after + "...". For before "the ",
            // match "cat" and after " sat", it shows "...the cat sat...".
            binding.searchResult.text = SpannableStringBuilder("..." + locator.text.before)
                    .append(highlightedText)
                    .append(locator.text.after + "...")

            // Each bind installs a new listener that replaces the old one, so a recycled row
            // reports its current locator.
            binding.root.singleClick {
                onSearchSelected(locator)
            }
        }
    }
}
