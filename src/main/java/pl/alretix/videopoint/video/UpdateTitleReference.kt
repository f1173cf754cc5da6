/*
 * Bound reference forwarding a String title to VideoActivity.updateTitle; invoke casts the
 * receiver to VideoActivity on every call.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateTitleReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateTitle", "updateTitle(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(title: String) = (receiver as VideoActivity).updateTitle(title)
}
