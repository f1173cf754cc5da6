/*
 * Builds a coroutine block that passes the view model's troya and singleton, with the given
 * bookmark, to Functions.reloadVideo.
 */
package pl.alretix.videopoint.reader

import kotlinx.coroutines.CoroutineScope
import pl.alretix.videopoint.Functions

internal fun SaveBookmarkAction(
    viewModel: ReaderViewModel,
    bookmark: String
): suspend CoroutineScope.() -> Unit = {
    Functions.reloadVideo(
        viewModel.troya,
        bookmark,
        viewModel.singleton
    )
}
