package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = FlashcardDeck.TABLE_NAME,
    indices = [Index(value = [FlashcardDeck.ID])]
)
/**
 * Flashcard.DECK_ID refers to this id, so deleting a deck also removes its flashcards.
 */
data class FlashcardDeck(
    @ColumnInfo(name = ID) @PrimaryKey(autoGenerate = true) val id: Int? = null,
    @ColumnInfo(name = TROYA) val troya: String? = "",
    @ColumnInfo(name = NAME) val name: String? = "",
    @ColumnInfo(name = TIMESTAMP) val timestamp: Long? = null,
    @ColumnInfo(name = SYNC_ID) val syncId: Int? = 0,
    val hasDeletedTimestamp: Boolean? = false,
    /** Set when the server has the deck: true for a deck that comes with a sync id. */
    val synced: Boolean? = (syncId ?: 0) != 0
) {
    companion object {
        const val TABLE_NAME = "flashcard_decks"
        const val ID = "id"
        const val TROYA = "troya"
        const val NAME = "name"
        /**
         * Flashcard also has "timestamp", "id" and "troya" columns. Qualify them with the table name in
         * joins.
         */
        const val TIMESTAMP = "timestamp"
        const val SYNC_ID = "sync_id"
    }
}
