package pl.alretix.videopoint.db

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.RobolectricTestRunner
import pl.alretix.videopoint.db.repositories.ReaderRepository

/**
 * The reader's bookmarks, highlights, flashcards and decks, through ReaderRepository as
 * ReaderViewModel calls it.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderRepositoryTest {
    @After
    fun tearDown() = closeDatabase()

    private lateinit var db: VideopointDatabase
    private lateinit var reader: ReaderRepository

    private fun locator(position: Int, highlight: String? = null) = Locator(
        href = "ch$position.xhtml",
        type = "application/xhtml+xml",
        title = "Chapter $position",
        locations = Locator.Locations(progression = 0.5, position = position, totalProgression = position / 100.0),
        text = Locator.Text(highlight = highlight)
    )

    @Before
    fun open() {
        db = freshDatabase()
        reader = ReaderRepository(db.readerDao())
    }

    @Test
    fun bookmarksAndHighlightsAreKeptApart() = runBlocking {
        val bookmarkId = reader.insertBookmark("t", locator(3), "", "epub")
        reader.insertBookmark("t", locator(4), "", "pdf")
        val highlightId = reader.insertHighlight("t", 0xFFFF00, locator(5, "Ala ma kota"), "note")

        assertEquals(listOf(bookmarkId), reader.bookmarksForTroyaReaderType("t", "epub").first().map { it.id })
        assertEquals(listOf(highlightId), reader.highlightsForTroya("t").first().map { it.id })
        assertEquals("Ala ma kota", reader.getHighlightById(highlightId)?.locator?.text?.highlight)
        assertNull(reader.getHighlightById(999))
        assertTrue(locator(3).locations in reader.bookmarkLocationsForTroyaReaderType("t", "epub").first())

        reader.updateHighlight(highlightId, 0x00FF00, "new note")
        assertEquals(0x00FF00, reader.getHighlightById(highlightId)?.tint)

        // Removing by locations gives back the sync id (0: never synced), and only that row goes.
        assertEquals(0, reader.deleteReaderBookmark("t", "epub", locator(3).locations))
        assertNull(reader.deleteReaderBookmark("t", "epub", locator(3).locations))
        reader.deleteReaderBookmark(highlightId)
        assertTrue(reader.highlightsForTroya("t").first().isEmpty())
        assertEquals(1, reader.bookmarksForTroyaReaderType("t", "pdf").first().size)
    }

    @Test
    fun readerBookmarkSyncRules() = runBlocking {
        val localId = reader.insertBookmark("t", locator(1), "", "epub")
        assertEquals(listOf(localId), reader.notSyncedReaderBookmarksForTroyaReaderType("t", "epub").map { it.id })

        // After "add" the server's id and time are kept and the row is no longer sent again.
        reader.updateReaderBookmarkTimestampSyncId(localId, 1_000, 41)
        assertTrue(reader.notSyncedReaderBookmarksForTroyaReaderType("t", "epub").isEmpty())

        // A row from the server ("get") is stored as synced; a newer copy overwrites, an older one doesn't.
        reader.upsertReaderBookmark("t", locator(2), 0xFF0000, "server", "epub", 2_000, 42)
        reader.upsertReaderBookmark("t", locator(2), 0x0000FF, "newer", "epub", 3_000, 42)
        reader.upsertReaderBookmark("t", locator(2), 0x00FF00, "older", "epub", 2_500, 42)
        val fromServer = reader.highlightsForTroya("t").first().single()
        assertEquals("newer" to 0x0000FF, fromServer.description to fromServer.tint)
        assertTrue(reader.notSyncedReaderBookmarksForTroyaReaderType("t", "epub").isEmpty())
        assertEquals(setOf(41, 42), reader.readerBookmarkSyncIdsForTroyaReaderType("t", "epub").toSet())

        reader.deleteReaderBookmarkForSyncId(42)
        assertTrue(reader.highlightsForTroya("t").first().isEmpty())
    }

    @Test
    fun flashcardsInADeck() = runBlocking {
        val deckId = reader.insertFlashcardDeck("t", "Words")
        val first = reader.insertFlashcard("t", "kot", "cat", deckId)
        reader.insertFlashcard("t", "pies", "dog", deckId, false, 0, 7)
        reader.insertFlashcard("t", "dom", "house", deckId, true, 1_000, 8)

        // Newest card first; the list comes with its deck.
        assertEquals(listOf("dom", "pies", "kot"), reader.flashcardsForDeckId(deckId).first().map { it.front })
        assertEquals(3, reader.flashcardDecksForTroya("t").first().single().flashcards.size)
        assertEquals(setOf(7, 8, reader.getFlashcardForId(first)?.hash), reader.flashcardHashCodesForDeckId(deckId).toSet())

        reader.updateFlashcard(first, "kotek", "kitten", deckId)
        reader.updateFlashcardHasLearned(first, true)
        assertEquals("kotek" to true, reader.getFlashcardForId(first)?.let { it.front to it.hasLearned })

        // Sync matches cards by hash: a newer card updates it, an older or zero-time one doesn't.
        reader.upsertFlashcard("t", "dom!", "house!", deckId, false, 2_000, 8)
        reader.upsertFlashcard("t", "dom?", "house?", deckId, false, 1_500, 8)
        reader.upsertFlashcard("t", "psy", "dogs", deckId, false, 5_000, 7)
        assertEquals("dom!", reader.getFlashcardForHashCode(8)?.front)
        assertEquals("pies", reader.getFlashcardForHashCode(7)?.front)
        reader.upsertFlashcard("t", "nowy", "new", deckId, false, 5_000, 9)
        assertEquals("nowy", reader.getFlashcardForHashCode(9)?.front)

        // Zero-time cards are cleared with the deck's sync; others stay until deleted.
        reader.deleteFlashcardsWithTimestampWithDeckId(deckId)
        assertNull(reader.getFlashcardForHashCode(7))
        reader.deleteFlashcard(first)
        assertEquals(listOf("dom!", "nowy"), reader.flashcardListForDeckId(deckId).mapNotNull { it.front }.sorted())
        assertNull(reader.getFlashcardForId(first))
    }

    @Test
    fun flashcardDeckSyncRules() = runBlocking {
        val localId = reader.insertFlashcardDeck("t", "Local")
        val created = reader.getFlashcardDeckForId(localId)!!.timestamp!!
        reader.updateFlashcardDeck(localId, "Renamed")
        // Created and renamed are stamped in the same unit (seconds): the rename is not older.
        assertTrue(created <= reader.getFlashcardDeckForId(localId)!!.timestamp!!)
        assertEquals("Renamed", reader.getFlashcardDeckForId(localId)?.name)
        assertEquals(listOf(localId), reader.notSyncedFlashcardDecksForTroya("t").map { it.id })

        reader.updateFlashcardDeckTimestampSyncId(localId, 1_000, 11)
        assertTrue(reader.notSyncedFlashcardDecksForTroya("t").isEmpty())

        // Decks from the server are matched by sync id; the local id comes back either way.
        val serverId = reader.upsertFlashcardDeck("t", "Server", 1_000, 12)!!
        assertEquals(serverId, reader.upsertFlashcardDeck("t", "Server 2", 2_000, 12))
        assertEquals("Server 2", reader.getFlashcardDeckForId(serverId)?.name)
        assertEquals(localId, reader.upsertFlashcardDeck("t", "Older", 500, 11))
        assertEquals("Renamed", reader.getFlashcardDeckForId(localId)?.name)
        assertTrue(reader.notSyncedFlashcardDecksForTroya("t").isEmpty())

        // A deck marked deleted is hidden and has no sync id left.
        reader.deleteFlashcardDeckSetTimestamp(localId)
        assertEquals(listOf(serverId), reader.flashcardDecksForTroya("t").first().map { it.flashcardDeck.id })
        assertEquals(listOf(12), reader.flashcardDeckSyncIdsForTroya("t"))

        // Removing a deck removes its cards.
        reader.insertFlashcard("t", "a", "b", serverId)
        reader.deleteFlashcardDeckForSyncId(12)
        assertNull(reader.getFlashcardDeckForId(serverId))
        assertTrue(reader.flashcardListForDeckId(serverId).isEmpty())
        reader.deleteFlashcardDeck(localId)
        assertTrue(reader.flashcardDeckSyncIdsForTroya("t").isEmpty())
    }
}
