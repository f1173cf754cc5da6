/*
 * Shows the flashcards of one deck in a list fed from the shared reader view model, with the deck
 * chosen by an id in the fragment arguments. The deck is looked up once, when the binding is
 * created, in the activity-scoped deck list, so that list must already hold it. Toolbar actions
 * open a dialog for a new card or send a study-mode event through the view model's channel.
 * Long-pressing a card opens a popup to edit or delete it, and the study action is hidden while
 * the deck has no cards.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.transition.MaterialFadeThrough
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentFlashcardListBinding
import pl.alretix.videopoint.db.entities.Flashcard
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardListFragment : ViewBindingFragment<FragmentFlashcardListBinding>() {
    /**
     * Scoped to the activity, so deck data and the flashcard channel are shared with other reader
     * screens.
     */
    private val viewModel by activityViewModels<ReaderViewModel>()
    private lateinit var flashcardAdapter: FlashcardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?) =
        FragmentFlashcardListBinding.inflate(inflater)

    override fun onBindingCreated(binding: FragmentFlashcardListBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        val flashcardDeckId = requireArguments().getInt(KEY_FLASHCARD_DECK_ID)
        // first throws NoSuchElementException if no loaded deck has this id; a missing argument
        // makes the id 0.
        val flashcardDeck = viewModel.flashcardDecksWithList.value.first { deckWithList ->
            deckWithList.flashcardDeck.id == flashcardDeckId
        }

        flashcardAdapter = FlashcardAdapter(::onFlashcardLongClick)

        with(binding.toolbar) {
            // The deck name is parsed as HTML and flattened to plain text for the title; a null
            // name throws here.
            title = HtmlCompat.fromHtml(flashcardDeck.flashcardDeck.name!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            setNavigationOnClickListener { parentFragmentManager.popBackStack() }
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_add ->
                        FlashcardDialog.newInstance(deckId = flashcardDeckId)
                            .show(childFragmentManager, FlashcardDialog.TAG)
                    R.id.action_study_mode ->
                        viewModel.flashcardChannel.send(ReaderViewModel.FlashcardEvent.OpenFlashcardStudyRequested(flashcardDeckId))
                    else -> return@setOnMenuItemClickListener false
                }
                // Returning true marks the click as handled; only the two known menu ids reach
                // this line.
                return@setOnMenuItemClickListener true
            }
        }

        with(binding.flashcardRecycler) {
            setHasFixedSize(true)
            adapter = flashcardAdapter
        }

        // Collected in the view lifecycle scope, so collection stops when the view is destroyed
        // and starts again with each new view.
        viewModel.flashcards(flashcardDeckId)
            .onEach { flashcards ->
                binding.toolbar.menu
                    .findItem(R.id.action_study_mode)
                    ?.isVisible = flashcards.isNotEmpty()
                flashcardAdapter.submitList(flashcards)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun onFlashcardLongClick(view: View, flashcard: Flashcard) {
        PopupMenu(requireContext(), view, Gravity.BOTTOM).apply {
            inflate(R.menu.menu_flashcard_popup)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_edit ->
                        FlashcardDialog.newInstance(flashcard.id!!)
                            .show(childFragmentManager, FlashcardDialog.TAG)
                    // The card id and deck id must both be non-null, or this throws.
                    R.id.action_delete ->
                        viewModel.deleteFlashcard(flashcard.id!!, flashcard.deckId!!)
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }

            // setForceShowIcon exists only from API 29, so older devices show the popup without
            // icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForceShowIcon(true)
            }
            show()
        }
    }

    override fun onDestroyBinding(binding: FragmentFlashcardListBinding) {
        // Detaching the adapter drops the recycler's reference to it once the view is gone.
        binding.flashcardRecycler.adapter = null
    }

    companion object {
        private const val KEY_FLASHCARD_DECK_ID = ".key.FLASHCARD_DECK_ID"

        /**
         * Stores the deck id in the arguments, where onBindingCreated reads it back.
         */
        fun newInstance(flashcardDeckId: Int) =
            FlashcardListFragment().apply {
                arguments = bundleOf(KEY_FLASHCARD_DECK_ID to flashcardDeckId)
            }
    }
}
