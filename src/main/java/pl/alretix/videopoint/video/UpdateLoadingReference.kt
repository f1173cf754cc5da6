/*
 * Bound reference forwarding a Boolean loading flag to VideoActivity.updateLoading; invoke casts
 * the receiver to VideoActivity on every call.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateLoadingReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateLoading", "updateLoading(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(loading: Boolean) = (receiver as VideoActivity).updateLoading(loading)
}
