/*
 * Handles the reply to a method-channel request: a valid control string is stored on the current
 * user and preparation resumes with the saved arguments.
 */
package pl.alretix.videopoint.video

import io.flutter.plugin.common.MethodChannel

import pl.alretix.videopoint.Functions

class ControlResultHandler(
    private val model: VideoViewModel,
    private val index: Int,
    private val shouldPlay: Boolean,
    private val startPosition: Long,
    private val preload: Boolean
) : MethodChannel.Result {
    override fun success(ctrl: Any?) {
        val control = ctrl as String?
        if (Functions.isControlValid(control)) {
            // With no user set, the control is not stored, but preparation still proceeds.
            model.singleton.user?.let { user -> user.control = control!! }
            model.checkFileAndPrepare(index, shouldPlay, startPosition, preload)
        }
    }

    /**
     * Errors and unimplemented replies do nothing, so preparation does not continue.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun notImplemented() {
    }
}
