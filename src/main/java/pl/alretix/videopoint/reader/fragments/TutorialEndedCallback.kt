/*
 * Passes the bookmark state to the suspending askToGo by launching it in the fragment's lifecycle
 * scope.
 */
package pl.alretix.videopoint.reader.fragments

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun BaseReaderFragment.onTutorialSpotlightEnded(bookmarkState: String) {
    lifecycleScope.launch {
        askToGo(bookmarkState)
    }
}
