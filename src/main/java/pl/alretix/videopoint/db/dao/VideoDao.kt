/*
 * Looks up video rows by troya and reads or overwrites their bookmark string. saveBookmark is an
 * UPDATE, so it changes nothing when no video row has that troya.
 */
package pl.alretix.videopoint.db.dao

import androidx.room.Dao
import androidx.room.Query
import pl.alretix.videopoint.db.entities.Video

@Dao
interface VideoDao {

    @Query("SELECT * FROM videos WHERE troya = :troya")
    suspend fun getVideoForTroya(troya: String): Video

    @Query("SELECT bookmark FROM videos WHERE troya = :troya")
    suspend fun getBookmarkForTroya(troya: String): String?

    @Query("UPDATE videos SET bookmark = :bookmark WHERE troya = :troya")
    suspend fun saveBookmark(troya: String, bookmark: String)
}
