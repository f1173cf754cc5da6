/*
 * Shows the highlight popup over the navigator's current text selection each time the fragment
 * resumes.
 */
package pl.alretix.videopoint.reader.fragments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import org.readium.r2.navigator.SelectableNavigator

internal suspend fun BaseReaderFragment.observeSelectionActionMode() {
    // The block restarts on each resume; if the navigator is not selectable or has no selection
    // rectangle, nothing happens.
    repeatOnLifecycle(Lifecycle.State.RESUMED) {
        (navigator as? SelectableNavigator)?.currentSelection()?.rect?.also { rect ->
            showHighlightPopup(rect)
        }
    }
}
