/*
 * Bound three-argument reference to VideoActivity.updatePosition, passing the seekable flag,
 * position and unseekable position in order, as the (ZJJ)V signature and arity 3 describe.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdatePositionReference(
    receiver: Any
) : FunctionReferenceImpl(3, receiver, VideoActivity::class.java, "updatePosition", "updatePosition(ZJJ)V", 0), (Boolean, Long, Long) -> Any? {
    override fun invoke(isSeekable: Boolean, position: Long, unseekablePosition: Long) =
        (receiver as VideoActivity).updatePosition(isSeekable, position, unseekablePosition)
}
