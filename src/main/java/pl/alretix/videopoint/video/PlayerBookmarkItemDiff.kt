/*
 * Tells RecyclerView's DiffUtil when two bookmark rows are the same entry, judged by id alone.
 */
package pl.alretix.videopoint.video

import androidx.recyclerview.widget.DiffUtil
import pl.alretix.videopoint.db.entities.PlayerBookmark

class PlayerBookmarkItemDiff : DiffUtil.ItemCallback<PlayerBookmark>() {

    override fun areItemsTheSame(oldItem: PlayerBookmark, newItem: PlayerBookmark): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: PlayerBookmark, newItem: PlayerBookmark): Boolean {
        // Compared by PlayerBookmark's equals; when this is false, DiffUtil treats the row as
        // changed and rebinds it.
        return oldItem == newItem
    }

}
