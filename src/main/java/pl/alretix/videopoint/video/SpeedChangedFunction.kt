/*
 * Passes a Float speed straight to the activity's viewModel.setSpeed, with no range check.
 */
package pl.alretix.videopoint.video

private class SpeedChangedFunction(
    private val activity: VideoActivity
) : (Float) -> Unit {
    override fun invoke(speed: Float) = activity.viewModel.setSpeed(speed)
}
