package pl.alretix.videopoint.reader.flashcards

import androidx.recyclerview.widget.DiffUtil
import pl.alretix.videopoint.db.entities.Flashcard

/**
 * Cards are the same row when their ids are; the row is redrawn when a side changed.
 */
internal class FlashcardDiff : DiffUtil.ItemCallback<Flashcard>() {

    override fun areItemsTheSame(oldItem: Flashcard, newItem: Flashcard): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Flashcard, newItem: Flashcard): Boolean =
        oldItem == newItem
}
