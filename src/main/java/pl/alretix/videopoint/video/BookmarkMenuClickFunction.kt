/*
 * Forwards an Int index, unchanged, to VideoActivity.onMenuClick as a one-argument function.
 */
package pl.alretix.videopoint.video

private class BookmarkMenuClickFunction(
    private val activity: VideoActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) = activity.onMenuClick(index)
}
