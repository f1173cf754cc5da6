/*
 * Bound reference forwarding a Boolean playing flag to VideoActivity.updatePlaying; invoke casts
 * the receiver to VideoActivity on every call.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdatePlayingReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updatePlaying", "updatePlaying(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(playing: Boolean) = (receiver as VideoActivity).updatePlaying(playing)
}
