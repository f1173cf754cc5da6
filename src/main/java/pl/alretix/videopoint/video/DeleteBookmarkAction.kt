/*
 * When invoked, deletes the stored event's bookmarkId through the activity's view model; the event
 * must be an Event.BookmarkAdded, or the cast throws.
 */
package pl.alretix.videopoint.video

private class DeleteBookmarkAction(
    private val activity: VideoActivity,
    private val event: VideoViewModel.Event
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.deleteBookmark((event as VideoViewModel.Event.BookmarkAdded).bookmarkId)
    }
}
