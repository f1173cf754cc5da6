/*
 * Passes an Int chapter count straight to the activity's viewModel.setChaptersToSleep.
 */
package pl.alretix.videopoint.video

private class ChaptersToSleepFunction(
    private val activity: VideoActivity
) : (Int) -> Unit {
    override fun invoke(chapters: Int) = activity.viewModel.setChaptersToSleep(chapters)
}
