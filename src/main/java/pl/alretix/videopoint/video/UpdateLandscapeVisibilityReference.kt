/*
 * Bound reference to VideoActivity.updateLandscapeVisibility taking one Boolean; the receiver
 * given at construction must be a VideoActivity, because invoke casts it.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateLandscapeVisibilityReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateLandscapeVisibility", "updateLandscapeVisibility(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(visible: Boolean) = (receiver as VideoActivity).updateLandscapeVisibility(visible)
}
