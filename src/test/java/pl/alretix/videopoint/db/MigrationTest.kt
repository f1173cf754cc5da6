/*
 * Builds a version-1 database file by hand with raw SQL, then opens it through freshDatabase so
 * that Room upgrades it, and checks that the upgraded database still holds the rows written
 * before. The check goes through the app's repositories, as the app reads these rows, and ends on
 * the stored schema version. tearDown closes and forgets the process-wide instance, so the next
 * test opens its own file.
 */
package pl.alretix.videopoint.db

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.alretix.videopoint.db.repositories.PlayerBookmarkRepository
import pl.alretix.videopoint.db.repositories.VideoRepository

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @After
    fun tearDown() = closeDatabase()


    /** Version 1: today's schema without the two columns that the 1->2 migration adds. */
    private val version1 = listOf(
        "CREATE TABLE `flashcard_decks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `troya` TEXT, `name` TEXT, `timestamp` INTEGER, `sync_id` INTEGER, `hasDeletedTimestamp` INTEGER, `synced` INTEGER)",
        "CREATE INDEX `index_flashcard_decks_id` ON `flashcard_decks` (`id`)",
        "CREATE TABLE `flashcards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `troya` TEXT, `front` TEXT, `back` TEXT, `deck_id` INTEGER, `has_learned` INTEGER, `timestamp` INTEGER, `hash_code` INTEGER, FOREIGN KEY(`deck_id`) REFERENCES `flashcard_decks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        "CREATE INDEX `index_flashcards_id` ON `flashcards` (`id`)",
        "CREATE TABLE `params` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `value` TEXT)",
        "CREATE INDEX `index_params_id` ON `params` (`id`)",
        "CREATE TABLE `playerBookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `troya` TEXT, `trackTitle` TEXT, `trackIndex` INTEGER, `timecode` INTEGER)",
        "CREATE TABLE `readerBookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `troya` TEXT, `color` INTEGER, `href` TEXT, `type` TEXT, `title` TEXT, `totalProgression` REAL, `locations` TEXT, `locatorText` TEXT, `description` TEXT, `readerType` TEXT, `timestamp` INTEGER, `sync_id` INTEGER, `isHighlight` INTEGER, `synced` INTEGER)",
        "CREATE TABLE `user` (`id` INTEGER, `login` TEXT, `uid` TEXT, `hash` TEXT, `control` TEXT, `first` INTEGER, PRIMARY KEY(`id`))",
        "CREATE TABLE `videos` (`id` INTEGER, `name` TEXT, `troya` TEXT, `file` TEXT, `formats` TEXT, `bookmark` TEXT, `author` TEXT, `watched` TEXT, `materials` INTEGER, `certificate` INTEGER, PRIMARY KEY(`id`))",
        "INSERT INTO `videos` (`id`, `name`, `troya`, `bookmark`) VALUES (1, 'Kurs', 'abc', '2:30')",
        "INSERT INTO `playerBookmarks` (`troya`, `trackTitle`, `trackIndex`, `timecode`) VALUES ('abc', 'Chapter 3', 2, 30000)",
    )

    @Test
    fun version1DatabaseIsMigratedAndKeepsItsRows() = runBlocking {
        // The name has to be the one getDatabase opens; with any other name Room would create a
        // new, empty file and none of the rows below would be found.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("videopoint")
        // In a new Robolectric app the databases directory may not exist yet, and
        // openOrCreateDatabase does not create parent directories.
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            version1.forEach(v1::execSQL)
            // user_version 1 is what tells Room this file is at version 1, so it runs the 1->2
            // migration. use closes the file before Room opens it.
            v1.version = 1
        }

        // Any instance an earlier test left is closed and forgotten first, so getDatabase opens
        // this file and upgrades it.
        val db = freshDatabase()

        val video = VideoRepository(db.videoDao()).getVideoForTroya("abc")
        assertEquals("2:30", video?.bookmark)
        // The row was written before the column existed, and the upgrade leaves the new column
        // empty for old rows.
        assertNull(video?.needsAcceptance)
        val bookmark = PlayerBookmarkRepository(db.playerBookmarkDao()).bookmarksForTroya("abc").first().single()
        // The version-1 timecode of 30000 comes back as a playback position of 30_000L, and the
        // new description is null.
        assertEquals(30_000L to null, bookmark.playbackPosition to bookmark.description)
        // The stored version after the upgrade must be 2; if it were still 1, the next open would
        // run the migration again.
        assertEquals(2, db.openHelper.readableDatabase.version)
    }
}
