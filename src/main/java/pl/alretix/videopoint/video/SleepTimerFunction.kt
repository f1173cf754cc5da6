/*
 * Passes a Long duration straight to the activity's viewModel.setSleepTimer, with no conversion or
 * checks.
 */
package pl.alretix.videopoint.video

private class SleepTimerFunction(
    private val activity: VideoActivity
) : (Long) -> Unit {
    override fun invoke(duration: Long) = activity.viewModel.setSleepTimer(duration)
}
