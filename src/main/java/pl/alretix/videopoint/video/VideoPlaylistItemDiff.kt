/*
 * Tells DiffUtil to treat items as the same row by index and as unchanged only when all fields are
 * equal.
 */
package pl.alretix.videopoint.video

import androidx.recyclerview.widget.DiffUtil

class VideoPlaylistItemDiff : DiffUtil.ItemCallback<VideoPlaylistItem>() {

    override fun areItemsTheSame(oldItem: VideoPlaylistItem, newItem: VideoPlaylistItem): Boolean {
        return oldItem.index == newItem.index
    }

    override fun areContentsTheSame(oldItem: VideoPlaylistItem, newItem: VideoPlaylistItem): Boolean {
        // This uses data-class equality, so a new downloadProgress counts as changed content.
        return oldItem == newItem
    }

}
