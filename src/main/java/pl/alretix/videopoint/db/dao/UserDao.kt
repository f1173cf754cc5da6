/*
 * Reads one user row, either once or as a Flow. If several rows exist, LIMIT 1 without ORDER BY
 * picks no defined one.
 */
package pl.alretix.videopoint.db.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import pl.alretix.videopoint.db.entities.User

@Dao
interface UserDao {

    @Query("SELECT * FROM user LIMIT 1")
    suspend fun getUser(): User

    @Query("SELECT * FROM user LIMIT 1")
    fun collectUser(): Flow<User>
}
