/*
 * Matches items before the current index; for example, at index 3, items 0–2 match.
 */
package pl.alretix.videopoint.video

class PreviousItemPredicate(private val model: VideoViewModel) :
    (VideoPlaylistItem) -> Boolean {
    override fun invoke(item: VideoPlaylistItem): Boolean =
        item.index < model._currentIndex.value
}
