/*
 * A dialog for adding or editing one flashcard: front and back text plus a deck, saved through the
 * activity-scoped ReaderViewModel. The chosen deck is held in flashcardDeckWithList. It can come
 * from the arguments, from the first deck when the deck list turns non-empty, or from a
 * single-choice picker. If the view model resolves the flashcard id in the arguments, the fields
 * are prefilled and saving updates that card. Otherwise the front gets the selected text and
 * saving inserts a new card.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogFlashcardBinding
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.showToast
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class FlashcardDialog : ViewBindingDialogFragment<DialogFlashcardBinding>() {
    private val viewModel: ReaderViewModel by activityViewModels()

    /**
     * Currently chosen deck, or null while none is chosen; the save button takes the deck id from
     * here.
     */
    private var flashcardDeckWithList: FlashcardDeckWithList? = null

    override fun onCreateBinding(inflater: LayoutInflater) = DialogFlashcardBinding.inflate(inflater)

    override fun onBindingCreated(binding: DialogFlashcardBinding, savedInstanceState: Bundle?) {
        // Full-width dialog whose height follows its content.
        requireDialog().window?.setLayout(MATCH_PARENT, WRAP_CONTENT)

        viewLifecycleOwner.lifecycleScope.launch {
            // Keep the deck button in sync with the available decks
            viewModel.flashcardDecksWithList.onEach {
                if (it.isNotEmpty()) {
                    // The first deck is taken only while nothing is chosen, so later emissions of
                    // the list keep a deck picked by the user or from the arguments.
                    if (flashcardDeckWithList == null) {
                        flashcardDeckWithList = it.first()
                        binding.flashcardDeck.text = HtmlCompat.fromHtml(flashcardDeckWithList?.flashcardDeck?.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    }
                    // The listener is replaced on every non-empty emission, and the picker reads
                    // the deck list again at click time.
                    binding.flashcardDeck.setOnClickListener {
                        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.Theme_VDP_Dialog_Background).apply {
                            setTitle(R.string.choose_flashcard_deck)
                            setNegativeButton(android.R.string.cancel, null)
                        }
                        val decks = viewModel.flashcardDecksWithList.value
                        val items = decks.map { flashcardDeck -> HtmlCompat.fromHtml(flashcardDeck.flashcardDeck.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
                        // Uses list equality; -1 when the chosen deck is not in the list, which
                        // leaves no item checked.
                        val position = decks.indexOf(flashcardDeckWithList)
                        dialog.setSingleChoiceItems(items.toTypedArray(), position) { di, i ->
                            flashcardDeckWithList = viewModel.flashcardDecksWithList.value[i]
                            binding.flashcardDeck.text = HtmlCompat.fromHtml(flashcardDeckWithList?.flashcardDeck?.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                            di.dismiss()
                        }
                        dialog.create()
                        dialog.show()
                    }
                } else {
                    // With no decks, this shows any deck still held, or else the add-deck prompt;
                    // a click opens FlashcardDeckDialog so one can be created.
                    binding.flashcardDeck.text = HtmlCompat.fromHtml(flashcardDeckWithList?.flashcardDeck?.name ?: getString(R.string.add_flashcard_deck), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    binding.flashcardDeck.setOnClickListener { FlashcardDeckDialog().show(childFragmentManager, FlashcardDeckDialog.TAG) }
                }
            }.launchIn(this)

            // newInstance always stores an id, -1 by default, so edit mode depends only on whether
            // flashcardById returns a card for it.
            val flashcard = arguments?.getInt(KEY_FLASHCARD_ID)?.let { viewModel.flashcardById(it) }
            if (flashcard != null) {
                binding.editTextFront.setText(flashcard.front ?: "")
                binding.editTextBack.setText(flashcard.back ?: "")
                // The deck is looked up by the card's deckId among the decks loaded right now.
                flashcardDeckWithList = viewModel.flashcardDecksWithList.value.find { it.flashcardDeck.id == flashcard.deckId }
                binding.flashcardDeck.text = HtmlCompat.fromHtml(flashcardDeckWithList?.flashcardDeck?.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            } else {
                val selection = arguments?.getString(KEY_SELECTION)
                val deckId = arguments?.getInt(KEY_FLASHCARD_DECK_ID)
                // The selection is replaced only when the requested deck id matches a loaded deck;
                // otherwise any deck already set stays.
                viewModel.flashcardDecksWithList.value.find { it.flashcardDeck.id == deckId }?.let { flashcardDeckWithList = it }
                binding.editTextFront.setText(selection ?: "")
                binding.flashcardDeck.text = flashcardDeckWithList?.flashcardDeck?.name ?: getString(R.string.add_flashcard_deck)
            }
            binding.positive.setOnClickListener {
                val front = binding.editTextFront.text.toString().trim()
                val back = binding.editTextBack.text.toString().trim()
                val id = flashcardDeckWithList?.flashcardDeck?.id
                // Both texts are checked after trimming, so whitespace-only input counts as empty.
                if (front.isNotEmpty() && back.isNotEmpty() && id != null) {
                    // An existing card keeps its id and is updated; otherwise a new card is
                    // inserted into the chosen deck.
                    if (flashcard != null) viewModel.updateFlashcard(flashcard.id!!, front, back, id) else viewModel.insertFlashcard(front, back, id)
                    requireDialog().dismiss()
                } else {
                    // Empty text is reported before a missing deck: front "a" with back "  " and
                    // no deck shows only the front/back toast.
                    when {
                        front.isEmpty() || back.isEmpty() -> requireContext().showToast(getString(R.string.enter_front_back))
                        id == null -> requireContext().showToast(getString(R.string.deck_not_choosen))
                    }
                }
            }
        }

        // Swaps the two fields, dropping leading and trailing whitespace from both.
        binding.switchFrontBack.setOnClickListener {
            val front = binding.editTextFront.text.toString().trim()
            val back = binding.editTextBack.text.toString().trim()
            binding.editTextFront.setText(back)
            binding.editTextBack.setText(front)
        }

        binding.negative.setOnClickListener { requireDialog().dismiss() }
    }

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.FLASHCARD_DIALOG"

        /**
         * Bundle keys under which newInstance stores the arguments read in onBindingCreated.
         */
        private const val KEY_FLASHCARD_ID = ".key.FLASHCARD_ID"
        private const val KEY_FLASHCARD_DECK_ID = ".key.FLASHCARD_DECK_ID"
        private const val KEY_SELECTION = ".key.SELECTION"

        /**
         * The defaults -1, -1 and "" open a blank new card. For example, deckId = 3 with
         * selectedText = "word" preselects deck 3 if it is loaded and fills the front with "word".
         */
        fun newInstance(flashcardId: Int = -1, deckId: Int = -1, selectedText: String = "") =
            FlashcardDialog().apply {
                arguments = Bundle().apply {
                    putInt(KEY_FLASHCARD_ID, flashcardId)
                    putInt(KEY_FLASHCARD_DECK_ID, deckId)
                    putString(KEY_SELECTION, selectedText)
                }
            }
    }
}
