package pl.alretix.videopoint.video

/**
 * Passes the selected index to VideoActivity.onVideoSelected unchanged.
 */
private class VideoSelectedFunction(
    private val activity: VideoActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) = activity.onVideoSelected(index)
}
