/*
 * Wraps ReaderDao for bookmarks, highlights, flashcards and flashcard decks: each method builds an
 * entity from its arguments or forwards an id, and returns what the DAO gives, as Flows for live
 * lists and suspend calls otherwise. Local edits stamp the current epoch second, while the upsert
 * and timestamp-sync-id methods take timestamp and sync id from the caller, so merged rows keep
 * the values they arrived with.
 */
package pl.alretix.videopoint.db.repositories

import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.readium.r2.shared.publication.Locator

import pl.alretix.videopoint.db.dao.ReaderDao
import pl.alretix.videopoint.db.entities.Flashcard
import pl.alretix.videopoint.db.entities.FlashcardDeck
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList
import pl.alretix.videopoint.db.entities.ReaderBookmark

class ReaderRepository(
    private val readerDao: ReaderDao
) {
    /**
     * The check is != true, so rows with isHighlight false or null stay and only rows marked true
     * are dropped.
     */
    fun bookmarksForTroyaReaderType(troya: String, readerType: String): Flow<List<ReaderBookmark>> {
        // Highlights share troya and reader type with the bookmarks; they have their own list.
        return readerDao.getBookmarksForTroyaReaderType(troya, readerType).map { list -> list.filter { it.isHighlight != true } }
    }

    fun bookmarkLocationsForTroyaReaderType(troya: String, readerType: String): Flow<List<Locator.Locations>> {
        return readerDao.getBookmarkLocationsForTroyaReaderType(troya, readerType)
    }

    fun highlightsForTroya(troya: String): Flow<List<ReaderBookmark>> {
        return readerDao.getHighlightsForTroya(troya)
    }

    /**
     * Goes through the general bookmark lookup by id; nothing here checks that the returned row is
     * a highlight.
     */
    suspend fun getHighlightById(id: Int): ReaderBookmark? {
        return readerDao.getReaderBookmarkForId(id)
    }

    suspend fun notSyncedReaderBookmarksForTroyaReaderType(troya: String, readerType: String): List<ReaderBookmark> {
        return readerDao.getNotSyncedReaderBookmarksForTroyaReaderType(troya, readerType)
    }

    suspend fun readerBookmarkSyncIdsForTroyaReaderType(troya: String, readerType: String): MutableList<Int> {
        // Rows never synced keep sync id 0: they are not the server's, so the merge must not delete them.
        return readerDao.getSyncIdsForTroyaReaderType(troya, readerType).filter { it != 0 }.toMutableList()
    }

    /// Bookmark, Highlight

    suspend fun insertBookmark(troya: String, locator: Locator, description: String?, readerType: String): Int {
        // Built with a reader type and no tint, unlike insertHighlight.
        val readerBookmark = ReaderBookmark(troya, locator, description, readerType)
        // The DAO returns a Long row id; toInt() narrows it to the Int ids used across this class.
        return readerDao.insertReaderBookmark(readerBookmark).toInt()
    }

    suspend fun insertHighlight(troya: String, tint: Int, locator: Locator, description: String): Int {
        // Highlights are built without a reader type and need a non-null description.
        val readerBookmark = ReaderBookmark(troya, tint, locator, description)
        return readerDao.insertReaderBookmark(readerBookmark).toInt()
    }

    suspend fun updateHighlight(id: Int, tint: Int, description: String) {
        // Stamps the edit with the current epoch second, so an updated highlight reads as newer.
        val timestamp = Instant.now().epochSecond
        readerDao.updateHighlight(id, tint, description, timestamp)
    }

    suspend fun updateReaderBookmarkTimestampSyncId(id: Int, timestamp: Long, syncId: Int) {
        // Writes the server's timestamp and sync id, then flags the row synced in a second DAO
        // call; if that call fails the values stay written but the flag is not set.
        readerDao.updateReaderBookmarkTimestampSyncId(id, timestamp, syncId)
        readerDao.setReaderBookmarkSynced(id)
    }

    suspend fun upsertReaderBookmark(
        troya: String,
        locator: Locator,
        tint: Int?,
        description: String,
        readerType: String,
        timestamp: Long,
        syncId: Int
    ) {
        // Unlike updateHighlight, nothing here reads the clock.
        val readerBookmark = ReaderBookmark(troya, tint, locator, description,
            readerType, timestamp, syncId)
        readerDao.upsertReaderBookmark(readerBookmark)
    }

    suspend fun deleteReaderBookmark(id: Int) {
        readerDao.deleteReaderBookmark(id)
    }

    suspend fun deleteReaderBookmark(troya: String, readerType: String, locations: Locator.Locations): Int? {
        // Serializes the locations to JSON text and passes that string to the DAO to pick the row;
        // the nullable Int result is passed through unchanged.
        val jsonToCheck = locations.toJSON().toString()
        return readerDao.deleteReaderBookmark(troya, readerType, jsonToCheck)
    }

    suspend fun deleteReaderBookmarkForSyncId(syncId: Int) {
        readerDao.deleteReaderBookmarkForSyncId(syncId)
    }

    /// Flashcard

    fun flashcardsForDeckId(deckId: Int): Flow<List<Flashcard>> {
        return readerDao.getFlashcardsForDeckId(deckId)
    }

    suspend fun flashcardListForDeckId(deckId: Int): List<Flashcard> {
        return readerDao.getFlashcardListForDeckId(deckId)
    }

    suspend fun getFlashcardForId(id: Int): Flashcard? {
        return readerDao.getFlashcardForId(id)
    }

    suspend fun getFlashcardForHashCode(hashCode: Int): Flashcard? {
        return readerDao.getFlashcardForHashCode(hashCode)
    }

    suspend fun flashcardHashCodesForDeckId(deckId: Int): MutableList<Int> {
        // toMutableList copies the DAO's list, so callers can change the result without touching
        // it.
        return readerDao.getFlashcardHashCodesForDeckId(deckId).toMutableList()
    }

    // FLASHCARD

    suspend fun insertFlashcard(troya: String, front: String, back: String, deckId: Int): Int {
        val timestamp = Instant.now().epochSecond
        // The hash is timestamp.hashCode(), which for a Long is the low 32 bits XOR the high 32
        // bits: an epoch second of 1700000000, below 2^32, hashes to 1700000000 itself.
        val flashcard = Flashcard(troya = troya, front = front, back = back, deckId = deckId, timestamp = timestamp, hash = timestamp.hashCode())
        return readerDao.insertFlashcard(flashcard).toInt()
    }

    suspend fun insertFlashcard(troya: String, front: String, back: String, deckId: Int, hasLearned: Boolean, timestamp: Long, hashCode: Int) {
        // Timestamp and hash come from the caller, so the card keeps the hash it arrived with;
        // unlike the other overload the row id is discarded.
        val flashcard = Flashcard(troya = troya, front = front, back = back, deckId = deckId,
            hasLearned = hasLearned, timestamp = timestamp, hash = hashCode)
        readerDao.insertFlashcard(flashcard)
    }

    suspend fun updateFlashcard(id: Int, front: String, back: String, deckId: Int) {
        val timestamp = Instant.now().epochSecond
        // Refreshes the timestamp to now; the hash is not passed, so this call leaves it out of
        // the update.
        readerDao.updateFlashcard(id, front, back, deckId, timestamp)
    }

    suspend fun updateFlashcardHasLearned(id: Int, hasLearned: Boolean) {
        // Only the learned flag is passed; no timestamp goes with it, so this edit does not
        // restamp the card.
        readerDao.updateFlashcardHasLearned(id, hasLearned)
    }

    suspend fun upsertFlashcard(troya: String, front: String, back: String, deckId: Int, hasLearned: Boolean, timestamp: Long, hashCode: Int) {
        val flashcard = Flashcard(troya = troya, front = front, back = back, deckId = deckId,
            hasLearned = hasLearned, timestamp = timestamp, hash = hashCode)
        readerDao.upsertFlashcard(flashcard)
    }

    suspend fun deleteFlashcard(id: Int) {
        readerDao.deleteFlashcard(id)
    }

    suspend fun deleteFlashcardDeckSetTimestamp(id: Int) {
        readerDao.deleteFlashcardDeckSetTimestamp(id)
    }

    /**
     * Marks one card deleted: timestamp 0, which the list count leaves out, the upsert never
     * overwrites and deleteFlashcardsWithTimestampWithDeckId removes.
     */
    suspend fun deleteFlashcardSetZeroTimestamp(id: Int) {
        readerDao.updateFlashcardTimestamp(id, 0)
    }

    suspend fun deleteFlashcardsWithTimestampWithDeckId(deckId: Int) {
        readerDao.deleteFlashcardsWithTimestampForDeckId(deckId)
    }

    // FLASHCARD DECK

    suspend fun getFlashcardDeckForId(id: Int): FlashcardDeck? {
        return readerDao.getFlashcardDeckForId(id)
    }

    fun flashcardDecksForTroya(troya: String): Flow<List<FlashcardDeckWithList>> {
        return readerDao.getFlashcardDeckWithListForTroya(troya)
    }

    suspend fun notSyncedFlashcardDecksForTroya(troya: String): List<FlashcardDeck> {
        return readerDao.getNotSyncedFlashcardDecksForTroya(troya)
    }

    suspend fun flashcardDeckSyncIdsForTroya(troya: String): MutableList<Int> {
        // Both null and 0 sync ids are dropped, so [null, 0, 7] becomes [7]; the result is a new
        // mutable list.
        return readerDao.getFlashcardDeckSyncIdsForTroya(troya).filterNotNull().filter { it != 0 }.toMutableList()
    }

    suspend fun insertFlashcardDeck(troya: String, name: String): Int {
        // The creation timestamp is in epoch seconds, as updateFlashcardDeck stamps.
        val deck = FlashcardDeck(troya = troya, name = name, timestamp = Instant.now().epochSecond)
        return readerDao.insertFlashcardDeck(deck).toInt()
    }

    suspend fun updateFlashcardDeck(id: Int, name: String) {
        val timestamp = Instant.now().epochSecond
        readerDao.updateFlashcardDeck(id, name, timestamp)
    }

    suspend fun updateFlashcardDeckTimestampSyncId(id: Int, timestamp: Long, syncId: Int) {
        // Same order as the bookmark version: values first, then the synced flag.
        readerDao.updateFlashcardDeckTimestampSyncId(id, timestamp, syncId)
        readerDao.setFlashcardDeckSynced(id)
    }

    suspend fun upsertFlashcardDeck(troya: String, name: String, timestamp: Long, syncId: Int): Int? {
        // The DAO's nullable Int result is returned as is.
        val deck = FlashcardDeck(troya = troya, name = name, timestamp = timestamp, syncId = syncId)
        return readerDao.upsertFlashcardDeck(deck)
    }
    
    suspend fun deleteFlashcardDeck(id: Int) {
        readerDao.deleteFlashcardDeck(id)
    }

    suspend fun deleteFlashcardDeckForSyncId(syncId: Int) {
        readerDao.deleteFlashcardDeckForSyncId(syncId)
    }
}
