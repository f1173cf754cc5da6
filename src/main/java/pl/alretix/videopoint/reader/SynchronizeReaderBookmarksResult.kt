/*
 * Follows the same pattern for reader bookmarks: the id, action, locator, tint, description and
 * syncId are held until the channel replies. A non-null reply that passes Functions.isControlValid
 * is stored as the user's control before synchronizeReaderBookmarks runs.
 */
package pl.alretix.videopoint.reader

import androidx.lifecycle.viewModelScope
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.Singleton

class SynchronizeReaderBookmarksResult(
    private val singleton: Singleton,
    private val viewModel: ReaderViewModel,
    private val id: Int?,
    private val action: String,
    private val locator: Locator?,
    private val tint: Int?,
    private val description: String?,
    private val syncId: Int?,
) :
    MethodChannel.Result {
    override fun success(ctrl: Any?) {
        if (ctrl != null) {
            val control = ctrl.toString()
            if (Functions.isControlValid(control)) {
                singleton.user?.control = control
                // Runs on the IO dispatcher within viewModelScope, so the work stops if the view
                // model is cleared, and success returns at once.
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.synchronizeReaderBookmarks(
                        id,
                        action,
                        locator,
                        tint,
                        description,
                        syncId
                    )
                }
            }
        }
    }

    /**
     * Error and not-implemented replies start no sync and leave the stored control as it was.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun notImplemented() {
    }
}
