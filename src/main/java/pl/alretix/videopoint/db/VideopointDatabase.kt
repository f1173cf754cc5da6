/*
 * Room database over seven entity tables, exposing five DAOs and kept as one lazily built instance
 * per process through getDatabase. The first call builds it under a lock with the version 1 to 2
 * migration registered, and later calls return the stored instance without locking.
 */
package pl.alretix.videopoint.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import pl.alretix.videopoint.db.dao.ParamDao
import pl.alretix.videopoint.db.dao.PlayerBookmarkDao
import pl.alretix.videopoint.db.dao.ReaderDao
import pl.alretix.videopoint.db.dao.UserDao
import pl.alretix.videopoint.db.dao.VideoDao
import pl.alretix.videopoint.db.entities.Flashcard
import pl.alretix.videopoint.db.entities.FlashcardDeck
import pl.alretix.videopoint.db.entities.LocatorConverters
import pl.alretix.videopoint.db.entities.Param
import pl.alretix.videopoint.db.entities.PlayerBookmark
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.db.entities.User
import pl.alretix.videopoint.db.entities.Video

@Database(
    entities = [Flashcard::class, FlashcardDeck::class, Param::class, PlayerBookmark::class,
        ReaderBookmark::class, User::class, Video::class],
    version = VideopointDatabase.DATABASE_VERSION,
    exportSchema = false
)
/**
 * LocatorConverters lets DAO methods read and write Locator types, such as the Locator.Locations
 * list that ReaderDao returns.
 */
@TypeConverters(LocatorConverters::class)
abstract class VideopointDatabase : RoomDatabase() {

    abstract fun paramDao(): ParamDao

    abstract fun playerBookmarkDao(): PlayerBookmarkDao

    abstract fun readerDao(): ReaderDao

    abstract fun userDao(): UserDao

    abstract fun videoDao(): VideoDao

    companion object {
        /**
         * Both new columns are nullable, so rows carried over from version 1 hold NULL in them.
         * Room runs this when it opens a version-1 file. If DATABASE_VERSION is raised without a
         * matching Migration, Room fails on open, because no destructive fallback is set.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE videos ADD COLUMN need_acceptance INTEGER")
                database.execSQL("ALTER TABLE playerBookmarks ADD COLUMN description TEXT")
            }
        }


        const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "videopoint"

        @Volatile
        private var INSTANCE: VideopointDatabase? = null

        fun getDatabase(context: Context): VideopointDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context is passed so that the process-wide instance keeps no
                // reference to a caller's shorter-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    VideopointDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()

                // The instance is stored only after build() returns, so other threads see either
                // null or a finished database.
                INSTANCE = instance
                instance
            }
        }
    }

}
