/*
 * Loads a deck with its cards: Room fills the list with every flashcard whose deck_id equals the
 * deck's id.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.Embedded
import androidx.room.Relation

data class FlashcardDeckWithList(
    @Embedded val flashcardDeck: FlashcardDeck,
    @Relation(
        parentColumn = FlashcardDeck.ID,
        entityColumn = Flashcard.DECK_ID
    )
    val flashcards: List<Flashcard> = emptyList()
)
