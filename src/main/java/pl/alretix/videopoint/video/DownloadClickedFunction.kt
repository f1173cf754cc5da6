/*
 * Forwards an Int index, unchanged, to VideoActivity.onDownloadClicked as a one-argument function.
 */
package pl.alretix.videopoint.video

private class DownloadClickedFunction(
    private val activity: VideoActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) = activity.onDownloadClicked(index)
}
