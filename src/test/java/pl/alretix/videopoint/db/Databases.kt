package pl.alretix.videopoint.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment

/**
 * The app keeps one database per process; each test starts from a new file, so the instance left
 * by an earlier test (or by App.onCreate on an earlier file) is closed and forgotten first.
 */
fun freshDatabase(): VideopointDatabase {
    closeDatabase()
    return VideopointDatabase.getDatabase(RuntimeEnvironment.getApplication())
}

/** Closes and forgets the process's database, so that the next test's App opens its own file. */
fun closeDatabase() {
    val field = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as VideopointDatabase?)?.close()
    field.set(null, null)
}

/** Rows the Dart side writes (the app has no insert for these tables). */
fun VideopointDatabase.insertRow(table: String, vararg values: Pair<String, Any?>) {
    val row = ContentValues()
    values.forEach { (key, value) ->
        when (value) {
            null -> row.putNull(key)
            is Int -> row.put(key, value)
            is Long -> row.put(key, value)
            else -> row.put(key, value.toString())
        }
    }
    openHelper.writableDatabase.insert(table, SQLiteDatabase.CONFLICT_ABORT, row)
}
