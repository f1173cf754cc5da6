/*
 * Shows flashcards in a RecyclerView, each row holding a card's front and back text; a long press
 * passes the row view and its card to the caller's callback, and FlashcardDiff compares submitted
 * lists.
 */
package pl.alretix.videopoint.reader.flashcards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import pl.alretix.videopoint.databinding.ItemFlashcardBinding
import pl.alretix.videopoint.db.entities.Flashcard

class FlashcardAdapter(private val onFlashcardLongClick: (View, Flashcard) -> Unit) :
    ListAdapter<Flashcard, FlashcardAdapter.ViewHolder>(FlashcardDiff()) {

    inner class ViewHolder(val binding: ItemFlashcardBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(flashcard: Flashcard) {
            binding.flashcardFront.text = flashcard.front
            binding.flashcardBack.text = flashcard.back

            // The listener is set again on every bind, so a recycled row reports the card it now
            // shows; returning true consumes the long press.
            binding.root.setOnLongClickListener {
                onFlashcardLongClick.invoke(it, flashcard)
                true
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            ItemFlashcardBinding
                .inflate(LayoutInflater.from(parent.context), parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val flashcard = getItem(position)
        holder.bind(flashcard)
    }

    /**
     * The id is the row position, so a card's id changes when it moves.
     */
    override fun getItemId(position: Int) = position.toLong()

}
