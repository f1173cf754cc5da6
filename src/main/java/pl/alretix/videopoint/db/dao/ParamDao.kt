/*
 * Reads and writes params values by key. updateParam only changes an existing row and never
 * inserts one.
 */
package pl.alretix.videopoint.db.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ParamDao {

    @Query("SELECT value FROM params WHERE `key` = :key")
    fun getParam(key: String): Flow<String?>

    @Query("UPDATE params SET value = :value WHERE `key` = :key")
    suspend fun updateParam(key: String, value: String)
}
