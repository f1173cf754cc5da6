package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name string must match the method's exact spelling, updatePipModeVisibility.
 */
private class UpdatePipModeVisibilityReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updatePipModeVisibility", "updatePipModeVisibility(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(visible: Boolean) = (receiver as VideoActivity).updatePipModeVisibility(visible)
}
