/*
 * Exposes the stored user from UserDao, as a flow or a one-off read.
 */
package pl.alretix.videopoint.db.repositories

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

import pl.alretix.videopoint.db.dao.UserDao
import pl.alretix.videopoint.db.entities.User

class UserRepository(
    private val userDao: UserDao
) {
    fun collectUser(): Flow<User?> {
        // distinctUntilChanged skips re-emissions equal to the previous User.
        return userDao.collectUser().distinctUntilChanged()
    }

    suspend fun getUser(): User? {
        return userDao.getUser()
    }
}
