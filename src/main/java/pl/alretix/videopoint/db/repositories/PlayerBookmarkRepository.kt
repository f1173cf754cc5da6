/*
 * Builds PlayerBookmark rows from player state and hands them to PlayerBookmarkDao, returning new
 * ids on insert and exposing each troya's bookmarks as a Flow.
 */
package pl.alretix.videopoint.db.repositories

import kotlinx.coroutines.flow.Flow
import pl.alretix.videopoint.db.dao.PlayerBookmarkDao
import pl.alretix.videopoint.db.entities.PlayerBookmark

class PlayerBookmarkRepository(
    private val playerBookmarkDao: PlayerBookmarkDao
) {
    /**
     * playerPosition is stored as the bookmark's playbackPosition.
     */
    suspend fun insertBookmark(troya: String?, trackTitle: String?, trackIndex: Int, playerPosition: Long): Int {
        val bookmark = PlayerBookmark(
            troya = troya,
            trackTitle = trackTitle,
            trackIndex = trackIndex,
            playbackPosition = playerPosition
        )
        // The DAO's insert result is narrowed with toInt, so the method returns an Int id, the
        // same type deleteBookmark takes.
        return playerBookmarkDao.insertBookmark(bookmark).toInt()
    }

    suspend fun deleteBookmark(id: Int) {
        playerBookmarkDao.deleteBookmark(id)
    }

    fun bookmarksForTroya(troya: String): Flow<List<PlayerBookmark>> {
        return playerBookmarkDao.getBookmarksForTroya(troya)
    }
}
