package pl.alretix.videopoint.reader.outline

import androidx.recyclerview.widget.DiffUtil
import pl.alretix.videopoint.db.entities.ReaderBookmark

/**
 * Bookmarks are the same row when their ids are; the row is redrawn when anything it shows
 * changed.
 */
internal class ReaderBookmarksDiff : DiffUtil.ItemCallback<ReaderBookmark>() {

    override fun areItemsTheSame(oldItem: ReaderBookmark, newItem: ReaderBookmark): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ReaderBookmark, newItem: ReaderBookmark): Boolean =
        oldItem == newItem
}
