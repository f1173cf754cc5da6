/*
 * Robolectric tests that run each repository against a database from freshDatabase. Rows are
 * written directly with insertRow and read back through the repository under test. After each
 * test, tearDown calls closeDatabase.
 */
package pl.alretix.videopoint.db

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.alretix.videopoint.db.repositories.ParamRepository
import pl.alretix.videopoint.db.repositories.PlayerBookmarkRepository
import pl.alretix.videopoint.db.repositories.UserRepository
import pl.alretix.videopoint.db.repositories.VideoRepository

/**
 * The player's and the start's tables, through the repositories as App builds them.
 */
@RunWith(RobolectricTestRunner::class)
class BaseRepositoriesTest {
    @After
    fun tearDown() = closeDatabase()

    private lateinit var db: VideopointDatabase

    @Before
    fun open() {
        db = freshDatabase()
    }

    @Test
    fun paramIsReadAndUpdatedButNeverInserted() = runBlocking {
        val params = ParamRepository(db.paramDao())
        db.insertRow("params", "key" to "wifiOnly", "value" to "false")

        // Updating a key that has no row changes nothing and adds no row, so missing still reads
        // back as null.
        params.updateParam("true", "wifiOnly")
        params.updateParam("x", "missing")

        assertEquals("true", params.getParam("wifiOnly").first())
        assertNull(params.getParam("missing").first())
    }

    /**
     * getUser reads null on an empty table and returns the inserted row afterwards; collectUser's
     * flow yields that same row.
     */
    @Test
    fun userIsTheFirstRow() = runBlocking {
        val users = UserRepository(db.userDao())
        assertNull(users.getUser())

        db.insertRow("user", "id" to 1, "login" to "ala", "hash" to "h", "control" to "c")

        assertEquals("ala", users.getUser()?.login)
        assertEquals("c", users.collectUser().first()?.control)
    }

    @Test
    fun videoBookmarkIsSavedPerTroya() = runBlocking {
        val videos = VideoRepository(db.videoDao())
        db.insertRow("videos", "id" to 1, "name" to "Kurs", "troya" to "abc", "bookmark" to "0:0")
        db.insertRow("videos", "id" to 2, "name" to "Inny", "troya" to "xyz", "bookmark" to "0:0")

        // Only the abc row's bookmark changes; the xyz row keeps 0:0.
        videos.saveBookmark("abc", "3:120")

        assertEquals("3:120", videos.getBookmarkForTroya("abc"))
        assertEquals("0:0", videos.getBookmarkForTroya("xyz"))
        assertEquals("Kurs", videos.getVideoForTroya("abc")?.name)
        assertNull(videos.getVideoForTroya("none"))
    }

    @Test
    fun playerBookmarksAreListedPerTroyaByPosition() = runBlocking {
        val bookmarks = PlayerBookmarkRepository(db.playerBookmarkDao())
        // The bookmarks are inserted out of order and mixed with another troya's row, so the list
        // has to be filtered by troya and ordered by position.
        bookmarks.insertBookmark("abc", "Chapter 2", 1, 90_000)
        val first = bookmarks.insertBookmark("abc", "Chapter 1", 0, 5_000)
        bookmarks.insertBookmark("xyz", "Other", 0, 1_000)

        assertEquals(listOf(5_000L, 90_000L), bookmarks.bookmarksForTroya("abc").first().map { it.playbackPosition })
        // A position of 5_000 ms reads as 0:05, that is, minutes and then two-digit seconds.
        assertEquals("0:05", bookmarks.bookmarksForTroya("abc").first()[0].formattedPosition)

        // The value that insertBookmark returned is what deleteBookmark takes to remove that row.
        bookmarks.deleteBookmark(first)
        assertEquals(listOf("Chapter 2"), bookmarks.bookmarksForTroya("abc").first().map { it.trackTitle })
    }
}
