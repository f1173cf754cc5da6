/*
 * Returns, on each call, the bookmark flow that the app's repository gives for the model's troya
 * as it stands at that moment.
 */
package pl.alretix.videopoint.video

import android.app.Application

import kotlinx.coroutines.flow.Flow

import pl.alretix.videopoint.App
import pl.alretix.videopoint.db.entities.PlayerBookmark

class BookmarksProvider(private val application: Application, private val model: VideoViewModel) :
    () -> Flow<List<PlayerBookmark>> {
    override fun invoke(): Flow<List<PlayerBookmark>> =
        (application as App).playerBookmarkRepository.bookmarksForTroya(model.troya)
}
