/*
 * Renders flashcard decks as rows in a RecyclerView, each showing the deck's decoded name and a
 * plural count of its cards. Row taps and overflow-button taps go back through the two constructor
 * callbacks. The list is submitted from outside and diffed by FlashcardDeckWithCountDiff, and each
 * bind installs new listeners that capture that row's deck.
 */
package pl.alretix.videopoint.reader.flashcards

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ItemFlashcardDeckBinding
import pl.alretix.videopoint.db.entities.FlashcardDeck
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getPlural

class FlashcardDeckAdapter(
    private val onFlashcardDeckSelected: (FlashcardDeck) -> Unit,
    private val onOverflowClick: (View, Int, FlashcardDeck) -> Unit
) : ListAdapter<FlashcardDeckWithList, FlashcardDeckAdapter.ViewHolder>(FlashcardDeckWithCountDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemFlashcardDeckBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Item IDs are adapter positions, so after an insert or removal the same ID names a different
     * deck.
     */
    override fun getItemId(position: Int) = position.toLong()

    inner class ViewHolder(val binding: ItemFlashcardDeckBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(flashcardDeckWithList: FlashcardDeckWithList) {
            val deck = flashcardDeckWithList.flashcardDeck

            // The name is decoded as HTML and flattened to plain text, so "A &amp; B" shows as "A
            // & B". A null name throws.
            binding.name.text = HtmlCompat.fromHtml(deck.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            // Counts only cards whose timestamp is null or nonzero, so timestamps null, 0 and 5
            // give a count of 2.
            binding.count.text = binding.getContext().getPlural(R.plurals.flashcards, flashcardDeckWithList.flashcards.filter { it.timestamp == null || it.timestamp != 0L }.size)

            // Forwards clicks on the overlay to the overflow button.
            binding.overflowOverlay.setOnClickListener {
                // This runs whatever listener the overflow button holds at that moment, and that
                // listener is set only in the posted block below.
                binding.overflow.performClick()
                binding.overflow.invalidate()
            }

            // Sets up the overflow button once the overlay has been laid out.
            binding.overflowOverlay.post {
                val rect = Rect()
                // The callback gets the unfiltered card total, which can differ from the count
                // shown in the row.
                binding.overflow.setOnClickListener { onOverflowClick(it, flashcardDeckWithList.flashcards.size, flashcardDeckWithList.flashcardDeck) }
                binding.overflowOverlay.getHitRect(rect)
                TouchDelegate(rect, binding.overflow)
            }

            binding.root.setOnClickListener { onFlashcardDeckSelected(deck) }
        }
    }
}
