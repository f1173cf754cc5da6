/*
 * Wraps VideoActivity.onBookmarkSelected as a (PlayerBookmark) -> Unit function that passes each
 * bookmark through unchanged.
 */
package pl.alretix.videopoint.video

import pl.alretix.videopoint.db.entities.PlayerBookmark

private class BookmarkSelectedFunction(
    private val activity: VideoActivity
) : (PlayerBookmark) -> Unit {
    override fun invoke(bookmark: PlayerBookmark) = activity.onBookmarkSelected(bookmark)
}
