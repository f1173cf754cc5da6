/*
 * Handles, on the main thread, the messages that DownloadService sends. A progress message is
 * passed on to the current VideoActivity, so its download list can update. A relogin message asks
 * the Flutter side, through the shared method channel, to log in again. The new control value is
 * then stored on the shared Singleton. setContext must supply a context before any message has an
 * effect.
 */
package pl.alretix.videopoint

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import io.flutter.plugin.common.MethodChannel
import pl.alretix.videopoint.video.VideoActivity

class DownloadHandler : Handler(Looper.getMainLooper()) {

    /**
     * Held in a mutable field so the receiving screen can change, or be cleared with null, while
     * the handler stays the same.
     */
    private var context: Context? = null
    private val singleton: Singleton by lazy { Singleton.getInstance() }

    fun setContext(context: Context?) {
        this.context = context
    }

    override fun handleMessage(message: Message) {
        // With no context set, messages are dropped, not queued for later.
        val ctx = context ?: return
        when (message.what) {
            // download list update
            DownloadService.MSG_PROGRESS -> {
                // obj carries the troya, while arg1 and arg2 pass through unchanged.
                val troya = message.obj.toString()
                // Progress sent while some other context is set is ignored.
                if (ctx is VideoActivity) {
                    ctx.updateDownloadList(
                        troya,
                        message.arg1,
                        message.arg2
                    )
                }
            }
            // ask the Flutter side to log in again
            DownloadService.MSG_RELOGIN -> {
                // Set before the call and cleared only when a valid control arrives, so an error,
                // notImplemented or a null methodChannel leaves it true.
                singleton.waitForLogin = true
                singleton.methodChannel?.invokeMethod(
                    Consts.METHOD_RE_LOG_IN,
                    singleton.credentialsArgs,
                    object : MethodChannel.Result {
                        override fun success(ctrl: Any?) {
                            // A non-string reply would throw ClassCastException here. The non-null
                            // assertion below depends on isControlValid rejecting null.
                            val control = ctrl as String?
                            if (Functions.isControlValid(control)) {
                                singleton.waitForLogin = false
                                singleton.user?.control = control!!
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?
                        ) {
                            //do nothing
                        }

                        override fun notImplemented() {

                        }
                    })
            }
        }
    }
}
