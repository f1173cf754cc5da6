/*
 * Bound three-argument reference to VideoActivity.updateDuration that forwards the seekable flag,
 * duration and unseekable duration in that order; the arity 3 and the (ZJJ)V signature describe
 * those same parameters.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateDurationReference(
    receiver: Any
) : FunctionReferenceImpl(3, receiver, VideoActivity::class.java, "updateDuration", "updateDuration(ZJJ)V", 0), (Boolean, Long, Long) -> Any? {
    override fun invoke(isSeekable: Boolean, duration: Long, unseekableDuration: Long) =
        (receiver as VideoActivity).updateDuration(isSeekable, duration, unseekableDuration)
}
