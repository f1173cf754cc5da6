/*
 * Defines the Room table of flashcards, each with front and back text, a learned flag, a timestamp
 * and a hash, linked to its deck through deck_id. The column names are kept as constants so the
 * annotations and the other code use one spelling.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a deck row also deletes every flashcard whose deck_id matches that deck's id.
 */
@Entity(
    tableName = Flashcard.TABLE_NAME,
    foreignKeys = [
        ForeignKey(
            entity = FlashcardDeck::class,
            parentColumns = [FlashcardDeck.ID],
            childColumns = [Flashcard.DECK_ID],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = [Flashcard.ID])]
)
data class Flashcard(
    @ColumnInfo(name = ID) @PrimaryKey(autoGenerate = true) val id: Int? = null,
    @ColumnInfo(name = TROYA) val troya: String? = "",
    @ColumnInfo(name = FRONT) val front: String? = "",
    @ColumnInfo(name = BACK) val back: String? = "",
    @ColumnInfo(name = DECK_ID) val deckId: Int? = null,
    @ColumnInfo(name = HAS_LEARNED) val hasLearned: Boolean? = false,
    @ColumnInfo(name = TIMESTAMP) val timestamp: Long? = null,
    @ColumnInfo(name = HASH) val hash: Int? = null
) {
    companion object {
        const val TABLE_NAME = "flashcards"
        const val ID = "id"
        const val TROYA = "troya"
        const val FRONT = "front"
        const val BACK = "back"
        const val DECK_ID = "deck_id"
        const val HAS_LEARNED = "has_learned"
        const val TIMESTAMP = "timestamp"
        /**
         * The hash property is stored in the column hash_code, not hash.
         */
        const val HASH = "hash_code"
    }
}
