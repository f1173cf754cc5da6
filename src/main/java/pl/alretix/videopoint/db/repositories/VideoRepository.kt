/*
 * Forwards per-troya video and bookmark-string reads and writes to VideoDao unchanged.
 */
package pl.alretix.videopoint.db.repositories

import pl.alretix.videopoint.db.dao.VideoDao
import pl.alretix.videopoint.db.entities.Video

class VideoRepository(
    private val videoDao: VideoDao
) {

    suspend fun getVideoForTroya(troya: String): Video? {
        return videoDao.getVideoForTroya(troya)
    }

    suspend fun getBookmarkForTroya(troya: String): String? {
        return videoDao.getBookmarkForTroya(troya)
    }

    /**
     * The bookmark is an opaque string here; this class neither parses nor checks it.
     */
    suspend fun saveBookmark(troya: String, bookmark: String) {
        videoDao.saveBookmark(troya, bookmark)
    }
}
