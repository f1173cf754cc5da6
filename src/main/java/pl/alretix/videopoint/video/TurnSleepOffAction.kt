/*
 * A no-argument action that calls turnSleepOff on the activity's view model each time it runs.
 */
package pl.alretix.videopoint.video

private class TurnSleepOffAction(
    private val activity: VideoActivity
) : () -> Unit {
    override fun invoke() = activity.viewModel.turnSleepOff()
}
