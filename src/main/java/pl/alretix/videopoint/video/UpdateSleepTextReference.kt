/*
 * Bound reference forwarding a String to VideoActivity.updateSleepText; invoke casts the receiver
 * to VideoActivity on every call.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateSleepTextReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateSleepText", "updateSleepText(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(text: String) = (receiver as VideoActivity).updateSleepText(text)
}
