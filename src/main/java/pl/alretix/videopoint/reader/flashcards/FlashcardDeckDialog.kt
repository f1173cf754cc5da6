/*
 * Shows a dialog with one text field for naming a flashcard deck, through the activity-scoped
 * ReaderViewModel. If the deck exists the dialog renames it, and otherwise it creates a new one.
 * newInstance puts the deck ID into the fragment arguments. When the binding is created, the
 * dialog looks the ID up in the view model's deck list, fills in the field and binds the buttons.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.fragment.app.activityViewModels
import pl.alretix.videopoint.databinding.DialogFlashcardDeckBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class FlashcardDeckDialog : ViewBindingDialogFragment<DialogFlashcardDeckBinding>() {

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.FLASHCARD_DECK_DIALOG"

        private const val KEY_FLASHCARD_DECK_ID = ".key.FLASHCARD_DECK_ID"

        /**
         * @param flashcardDeckId ID of the Flashcard deck to update; an ID matching no deck inserts a new one.
         */
        fun newInstance(flashcardDeckId: Int): FlashcardDeckDialog {
            val fragment = FlashcardDeckDialog()
            val args = Bundle()
            args.putInt(KEY_FLASHCARD_DECK_ID, flashcardDeckId)
            fragment.arguments = args
            return fragment
        }
    }

    private val viewModel: ReaderViewModel by activityViewModels()

    override fun onCreateBinding(inflater: LayoutInflater): DialogFlashcardDeckBinding {
        return DialogFlashcardDeckBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogFlashcardDeckBinding, savedInstanceState: Bundle?) {
        // Stretches the dialog window to full width while its height wraps the content.
        requireDialog().window?.setLayout(MATCH_PARENT, WRAP_CONTENT)

        val flashcardDeckId = arguments?.getInt(KEY_FLASHCARD_DECK_ID)
        // The deck is looked up once, from the list's current value, so the choice between update
        // and insert stays fixed while the dialog is open.
        val flashcardDeckWithList = viewModel.flashcardDecksWithList.value.firstOrNull { it.flashcardDeck.id == flashcardDeckId }

        binding.editText.setText(flashcardDeckWithList?.flashcardDeck?.name ?: "")
        binding.positive.setOnClickListener {
            // Whitespace is trimmed, but an empty name is still passed on.
            val name = binding.editText.text.toString().trim()

            if (flashcardDeckWithList != null) {
                // Updating needs both the deck's id and its syncId to be non-null.
                viewModel.updateFlashcardDeck(flashcardDeckWithList.flashcardDeck.id!!, name, flashcardDeckWithList.flashcardDeck.syncId!!)
            }
            else {
                viewModel.insertFlashcardDeck(name)
            }

            requireDialog().dismiss()
        }
        // Cancel closes the dialog without calling the view model.
        binding.negative.setOnClickListener { requireDialog().dismiss() }
    }
}
