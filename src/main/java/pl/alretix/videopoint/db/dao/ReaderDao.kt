/*
 * Room DAO over readerBookmarks (bookmarks and highlights per troya and readerType),
 * flashcard_decks and flashcards. Flow methods re-emit whenever their tables change, while suspend
 * methods run once. Three @Transaction upserts merge incoming rows by a match key (syncId for
 * bookmarks and decks, hash for flashcards): an incoming row is inserted when nothing matches and
 * overwrites a match only when the stored timestamp is strictly earlier. The synced and sync_id
 * columns are read by the not-synced queries and set by the update and set…Synced methods.
 */
package pl.alretix.videopoint.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import org.readium.r2.shared.publication.Locator
import pl.alretix.videopoint.db.entities.Flashcard
import pl.alretix.videopoint.db.entities.FlashcardDeck
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList
import pl.alretix.videopoint.db.entities.ReaderBookmark

@Dao
interface ReaderDao {

    @Query("SELECT * FROM readerBookmarks WHERE troya = :troya AND readerType = :readerType ORDER BY timestamp")
    fun getBookmarksForTroyaReaderType(troya: String, readerType: String): Flow<List<ReaderBookmark>>

    @Query("SELECT * FROM readerBookmarks WHERE troya = :troya AND isHighlight = 1")
    fun getHighlightsForTroya(troya: String): Flow<List<ReaderBookmark>>

    /**
     * The column is turned back into Locator.Locations by the LocatorConverters registered on the
     * database.
     */
    @Query("SELECT locations FROM readerBookmarks WHERE troya = :troya AND readerType = :readerType")
    fun getBookmarkLocationsForTroyaReaderType(troya: String, readerType: String): Flow<List<Locator.Locations>>

    @Query("SELECT sync_id FROM readerBookmarks WHERE troya = :troya AND readerType = :readerType")
    suspend fun getSyncIdsForTroyaReaderType(troya: String, readerType: String): List<Int>

    @Insert
    suspend fun insertReaderBookmark(readerBookmark: ReaderBookmark): Long

    @Query("DELETE FROM readerBookmarks WHERE id = :id")
    suspend fun deleteReaderBookmark(id: Int)

    @Query("DELETE FROM readerBookmarks WHERE sync_id = :syncId")
    suspend fun deleteReaderBookmarkForSyncId(syncId: Int)

    /**
     * locations is compared as plain text with the stored column, so only an identical serialized
     * string matches.
     */
    @Query("SELECT * FROM readerBookmarks WHERE troya = :troya AND readerType = :readerType AND locations = :locations")
    suspend fun getBookmarkForTroyaReaderTypeLocations(troya: String, readerType: String, locations: String): ReaderBookmark?

    @Transaction
    suspend fun deleteReaderBookmark(troya: String, readerType: String, locations: String): Int? {
        // Lookup and delete run in one transaction, so no other write can slip between them. The
        // method returns the deleted row's syncId, or null when no row matched or the row had no
        // syncId.
        val bookmark = getBookmarkForTroyaReaderTypeLocations(troya, readerType, locations)
        bookmark?.id?.let {
            deleteReaderBookmark(it)
        }

        return bookmark?.syncId
    }

    @Query("SELECT * FROM readerBookmarks WHERE id = :id")
    suspend fun getReaderBookmarkForId(id: Int): ReaderBookmark?

    @Query("SELECT * FROM readerBookmarks WHERE sync_id = :syncId")
    suspend fun getReaderBookmarkForSyncId(syncId: Int): ReaderBookmark?

    @Query("UPDATE readerBookmarks SET color = :tint, description = :description, timestamp = :timestamp, sync_id = :syncId WHERE id = :id")
    suspend fun updateReaderBookmark(id: Int, tint: Int?, description: String?, timestamp: Long, syncId: Int)

    /**
     * Unlike updateReaderBookmark, this leaves color and description as they are.
     */
    @Query("UPDATE readerBookmarks SET timestamp = :timestamp, sync_id = :syncId WHERE id = :id")
    suspend fun updateReaderBookmarkTimestampSyncId(id: Int, timestamp: Long, syncId: Int)

    /**
     * Rows set here drop out of getNotSyncedReaderBookmarksForTroyaReaderType.
     */
    @Query("UPDATE readerBookmarks SET synced = 1 WHERE id = :id")
    suspend fun setReaderBookmarkSynced(id: Int)

    /**
     * Newest ids come first.
     */
    @Query("SELECT * FROM flashcards WHERE deck_id = :deckId ORDER BY id DESC")
    fun getFlashcardsForDeckId(deckId: Int): Flow<List<Flashcard>>

    @Query("SELECT * FROM flashcard_decks WHERE sync_id = :syncId")
    suspend fun getFlashcardDeckForSyncId(syncId: Int): FlashcardDeck?

    @Query("SELECT * FROM flashcard_decks WHERE id = :deckId")
    suspend fun getFlashcardDeckForId(deckId: Int): FlashcardDeck?

    @Query("SELECT sync_id FROM flashcard_decks WHERE troya = :troya")
    suspend fun getFlashcardDeckSyncIdsForTroya(troya: String): List<Int?>

    @Transaction
    @Query("SELECT * FROM flashcard_decks WHERE troya = :troya AND hasDeletedTimestamp = 0 ORDER BY id DESC")
    fun getFlashcardDeckWithListForTroya(troya: String): Flow<List<FlashcardDeckWithList>>

    @Query("SELECT * FROM flashcards WHERE hash_code = :hashCode")
    suspend fun getFlashcardForHashCode(hashCode: Int): Flashcard?

    @Query("SELECT * FROM flashcards WHERE id = :id")
    suspend fun getFlashcardForId(id: Int): Flashcard?

    @Transaction
    suspend fun upsertFlashcard(flashcard: Flashcard) {
        // Matching is by hash, not id, so a flashcard and its hash must be non-null, or the !!
        // throws.
        val existingFlashcard = getFlashcardForHashCode(flashcard.hash!!)
        if (existingFlashcard != null) {
            // Example: stored 5000 and incoming 3000 gives false, so nothing changes. Equal
            // timestamps also change nothing, because isBefore is strict. A stored 0 with incoming
            // 5000 passes here and is then stopped by the zero check.
            if (Instant.ofEpochMilli(existingFlashcard.timestamp!!).isBefore(Instant.ofEpochMilli(flashcard.timestamp!!))) {
                // flashcards with a zero timestamp are never updated
                if (existingFlashcard.timestamp != null && existingFlashcard.timestamp == 0L) {
                    return
                }

                // The row keeps its local id and has_learned value. Only content, deck and
                // timestamp come from the incoming card.
                updateFlashcard(
                    id = existingFlashcard.id!!,
                    front = flashcard.front!!,
                    back = flashcard.back!!,
                    deckId = flashcard.deckId!!,
                    timestamp = flashcard.timestamp!!
                )
            }
        } else {
            // The insert uses the incoming card as it is, including its id if one is set.
            insertFlashcard(flashcard)
        }
    }

    /**
     * Returned hashes can be compared against incoming cards to find local cards missing from
     * them.
     */
    @Query("SELECT hash_code FROM flashcards WHERE deck_id = :deckId")
    suspend fun getFlashcardHashCodesForDeckId(deckId: Int): List<Int>

    @Query("SELECT * FROM flashcards WHERE deck_id = :deckId")
    suspend fun getFlashcardListForDeckId(deckId: Int): List<Flashcard>

    @Query("UPDATE flashcards SET front = :front, back = :back, deck_id = :deckId, timestamp = :timestamp WHERE id = :id")
    suspend fun updateFlashcard(id: Int, front: String, back: String, deckId: Int, timestamp: Long)

    @Query("UPDATE flashcards SET has_learned = :hasLearned WHERE id = :id")
    suspend fun updateFlashcardHasLearned(id: Int, hasLearned: Boolean)

    @Query("UPDATE flashcards SET timestamp = :timestamp WHERE id = :id")
    suspend fun updateFlashcardTimestamp(id: Int, timestamp: Long)

    @Query("UPDATE flashcard_decks SET name = :name, timestamp = :timestamp, sync_id = :syncId WHERE id = :id")
    suspend fun updateFlashcardDeck(id: Int, name: String, timestamp: Long, syncId: Int)

    @Query("UPDATE flashcard_decks SET name = :name, timestamp = :timestamp WHERE id = :id")
    suspend fun updateFlashcardDeck(id: Int, name: String, timestamp: Long)

    @Query("UPDATE flashcard_decks SET timestamp = :timestamp, sync_id = :syncId WHERE id = :id")
    suspend fun updateFlashcardDeckTimestampSyncId(id: Int, timestamp: Long, syncId: Int)

    @Query("UPDATE flashcard_decks SET synced = 1 WHERE id = :id")
    suspend fun setFlashcardDeckSynced(id: Int)

    @Query("DELETE FROM flashcard_decks WHERE sync_id = :syncId")
    suspend fun deleteFlashcardDeckForSyncId(syncId: Int)

    @Insert
    suspend fun insertFlashcardDeck(flashcardDeck: FlashcardDeck): Long

    @Query("DELETE FROM flashcard_decks WHERE id = :id")
    suspend fun deleteFlashcardDeck(id: Int)

    /**
     * Soft delete: the flag hides the deck from getFlashcardDeckWithListForTroya. Clearing sync_id
     * means the deck no longer matches getFlashcardDeckForSyncId and shows as null in
     * getFlashcardDeckSyncIdsForTroya.
     */
    @Query("UPDATE flashcard_decks SET hasDeletedTimestamp = 1, timestamp = NULL, sync_id = NULL WHERE id = :id")
    suspend fun deleteFlashcardDeckSetTimestamp(id: Int)

    @Insert
    suspend fun insertFlashcard(flashcard: Flashcard): Long

    @Transaction
    suspend fun upsertFlashcardDeck(flashcardDeck: FlashcardDeck): Int? {
        // The deck must carry a syncId, and a matched deck must have a stored timestamp, or the !!
        // throws.
        val existingFlashcardDeck = getFlashcardDeckForSyncId(flashcardDeck.syncId!!)
        if (existingFlashcardDeck != null) {
            // The incoming deck wins only if its timestamp is strictly later. For example, stored
            // 2000 and incoming 2500 updates the name, timestamp and syncId.
            if (Instant.ofEpochMilli(existingFlashcardDeck.timestamp!!).isBefore(Instant.ofEpochMilli(flashcardDeck.timestamp!!))) {
                updateFlashcardDeck(
                    id = existingFlashcardDeck.id!!,
                    name = flashcardDeck.name!!,
                    timestamp = flashcardDeck.timestamp!!,
                    syncId = flashcardDeck.syncId!!
                )
            }

            // The local id is returned whether or not the update ran, so callers can attach
            // flashcards to the deck either way.
            return existingFlashcardDeck.id
        } else {
            // The SQLite row id is narrowed from Long to Int.
            return insertFlashcardDeck(flashcardDeck).toInt()
        }
    }

    @Query("DELETE FROM flashcards WHERE id = :id")
    suspend fun deleteFlashcard(id: Int)

    /**
     * Removes only the zero-timestamp cards, which are the ones upsertFlashcard never overwrites.
     */
    @Query("DELETE FROM flashcards WHERE deck_id = :deckId AND timestamp = 0")
    suspend fun deleteFlashcardsWithTimestampForDeckId(deckId: Int)

    /**
     * Unlike updateReaderBookmark, this leaves sync_id untouched and needs a non-null tint and
     * description.
     */
    @Query("UPDATE readerBookmarks SET color = :tint, description = :description, timestamp = :timestamp WHERE id = :id")
    suspend fun updateHighlight(id: Int, tint: Int, description: String, timestamp: Long)

    /**
     * Returns rows still flagged synced = 0 for one troya and readerType.
     */
    @Query("SELECT * FROM readerBookmarks WHERE troya = :troya AND readerType = :readerType AND synced = 0")
    suspend fun getNotSyncedReaderBookmarksForTroyaReaderType(troya: String, readerType: String): List<ReaderBookmark>

    @Transaction
    suspend fun upsertReaderBookmark(readerBookmark: ReaderBookmark) {
        // Bookmarks are matched by syncId. The incoming syncId, timestamp and description must be
        // non-null, or !! throws; tint is null for a plain bookmark.
        val existingReaderBookmark = getReaderBookmarkForSyncId(readerBookmark.syncId!!)
        // With no match by syncId, the incoming bookmark is inserted as a new row.
        if (existingReaderBookmark != null) {
            // Only a strictly later incoming timestamp replaces the stored color, description and
            // timestamp. Equal timestamps leave the row alone.
            if (Instant.ofEpochMilli(existingReaderBookmark.timestamp!!).isBefore(Instant.ofEpochMilli(readerBookmark.timestamp!!))) {
                updateReaderBookmark(
                    id = existingReaderBookmark.id!!,
                    tint = readerBookmark.tint,
                    description = readerBookmark.description!!,
                    timestamp = readerBookmark.timestamp!!,
                    syncId = readerBookmark.syncId!!
                )
            }
        } else {
            insertReaderBookmark(readerBookmark)
        }
    }

    /**
     * Soft-deleted decks are included if their synced flag is still 0.
     */
    @Query("SELECT * FROM flashcard_decks WHERE troya = :troya AND synced = 0")
    suspend fun getNotSyncedFlashcardDecksForTroya(troya: String): List<FlashcardDeck>
}
