/*
 * Bound reference forwarding a Float speed to VideoActivity.updateSpeed; the receiver must be a
 * VideoActivity.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateSpeedReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateSpeed", "updateSpeed(F)V", 0), (Float) -> Any? {
    override fun invoke(speed: Float) = (receiver as VideoActivity).updateSpeed(speed)
}
