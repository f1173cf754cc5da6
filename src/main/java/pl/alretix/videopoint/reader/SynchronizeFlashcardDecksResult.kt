/*
 * Handles the reply to a Flutter method channel call. A non-null reply is turned into a string and
 * checked by Functions.isControlValid. It is stored as the user's control, and only then does the
 * flashcard deck sync start for the arguments captured at construction.
 */
package pl.alretix.videopoint.reader

import androidx.lifecycle.viewModelScope
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.Singleton

class SynchronizeFlashcardDecksResult(
    private val singleton: Singleton,
    private val viewModel: ReaderViewModel,
    private val id: Int?,
    private val action: String,
    private val name: String?,
    private val flashcards: String?,
    private val syncId: Int?,
) :
    MethodChannel.Result {
    override fun success(ctrl: Any?) {
        if (ctrl != null) {
            val control = ctrl.toString()
            if (Functions.isControlValid(control)) {
                // If singleton.user is null, no control is stored, but the sync below still
                // starts.
                singleton.user?.control = control
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.synchronizeFlashcardDecks(id, action, name, flashcards, syncId)
                }
            }
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }

    override fun notImplemented() {
    }
}
