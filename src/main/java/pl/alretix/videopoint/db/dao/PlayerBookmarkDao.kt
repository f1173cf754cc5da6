/*
 * Stores player bookmarks per troya and lists them by ascending timecode as a Flow that re-emits
 * when the table changes. insertBookmark returns the new SQLite row id.
 */
package pl.alretix.videopoint.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import pl.alretix.videopoint.db.entities.PlayerBookmark

@Dao
interface PlayerBookmarkDao {

    @Query("SELECT * FROM playerBookmarks WHERE troya = :troya ORDER BY timecode")
    fun getBookmarksForTroya(troya: String): Flow<List<PlayerBookmark>>

    @Insert
    suspend fun insertBookmark(playerBookmark: PlayerBookmark): Long

    @Query("DELETE FROM playerBookmarks WHERE id = :id")
    suspend fun deleteBookmark(id: Int)
}
