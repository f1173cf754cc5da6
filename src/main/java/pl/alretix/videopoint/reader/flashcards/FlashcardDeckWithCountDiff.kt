package pl.alretix.videopoint.reader.flashcards

import androidx.recyclerview.widget.DiffUtil
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList

/**
 * Decks are the same row when their ids are; the row is redrawn when the name or the cards (their
 * count) changed.
 */
internal class FlashcardDeckWithCountDiff : DiffUtil.ItemCallback<FlashcardDeckWithList>() {

    override fun areItemsTheSame(oldItem: FlashcardDeckWithList, newItem: FlashcardDeckWithList): Boolean =
        oldItem.flashcardDeck.id == newItem.flashcardDeck.id

    override fun areContentsTheSame(oldItem: FlashcardDeckWithList, newItem: FlashcardDeckWithList): Boolean =
        oldItem == newItem
}
