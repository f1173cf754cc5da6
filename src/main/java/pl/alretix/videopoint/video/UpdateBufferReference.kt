/*
 * Bound one-argument reference to VideoActivity.updateBuffer; invoke casts the receiver, so it
 * must be a VideoActivity or a ClassCastException follows.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateBufferReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateBuffer", "updateBuffer(J)V", 0), (Long) -> Any? {
    override fun invoke(buffer: Long) = (receiver as VideoActivity).updateBuffer(buffer)
}
