/*
 * Shows a list of player bookmarks and passes taps back through two callbacks. The ListAdapter
 * diffs each submitted list with PlayerBookmarkItemDiff, and the view holder fills the title and
 * position text. A tap on a row sends the whole bookmark to onBookmarkSelected. A tap on the
 * overflow view sends only the bookmark's id to onMenuClick.
 */
package pl.alretix.videopoint.video

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import pl.alretix.videopoint.databinding.ItemPlayerBookmarkBinding
import pl.alretix.videopoint.db.entities.PlayerBookmark

class BookmarkAdapter(
    private val onBookmarkSelected: (bookmark: PlayerBookmark) -> Unit,
    private val onMenuClick: (bookmarkId: Int) -> Unit
) :
    ListAdapter<PlayerBookmark, BookmarkAdapter.BookmarksViewHolder>(PlayerBookmarkItemDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarksViewHolder {
        val binding = ItemPlayerBookmarkBinding.inflate(
            LayoutInflater.from(parent.context),
            parent, false
        )

        return BookmarksViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BookmarksViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * This is an inner class so its click listeners can reach the adapter's callbacks.
     */
    inner class BookmarksViewHolder(private val binding: ItemPlayerBookmarkBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: PlayerBookmark) {
            binding.apply {
                title.text = item.trackTitle
                position.text = item.formattedPosition
                // Listeners are set again on every bind, so a recycled row always reports the item
                // now bound to it.
                root.setOnClickListener {
                    onBookmarkSelected(item)
                }
                overflow.setOnClickListener {
                    // A bookmark with a null id makes the overflow tap do nothing, so onMenuClick
                    // only ever gets a real id.
                    item.id?.also(onMenuClick)
                }
            }
        }
    }
}
