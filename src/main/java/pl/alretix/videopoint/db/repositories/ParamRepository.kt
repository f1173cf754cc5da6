/*
 * Wraps ParamDao so that params are read as a Flow and written on a background dispatcher, which
 * defaults to Dispatchers.IO.
 */
package pl.alretix.videopoint.db.repositories

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import pl.alretix.videopoint.db.dao.ParamDao

class ParamRepository(
    private val paramDao: ParamDao,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * distinctUntilChanged drops repeated equal values, so collectors react only when the stored
     * value changes.
     */
    fun getParam(key: String): Flow<String?> =
        paramDao.getParam(key).distinctUntilChanged()

    suspend fun updateParam(value: String?, key: String?) {
        withContext(dispatcher) {
            paramDao.updateParam(key!!, value!!)
        }
    }
}
