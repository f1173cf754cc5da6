package pl.alretix.videopoint.reader.outline

import androidx.recyclerview.widget.DiffUtil
import pl.alretix.videopoint.db.entities.ReaderBookmark

/**
 * Highlights are the same row when their ids are; the row is redrawn when the quote, tint or note
 * changed.
 */
internal class HighlightsDiff : DiffUtil.ItemCallback<ReaderBookmark>() {

    override fun areItemsTheSame(oldItem: ReaderBookmark, newItem: ReaderBookmark): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ReaderBookmark, newItem: ReaderBookmark): Boolean =
        oldItem == newItem
}
