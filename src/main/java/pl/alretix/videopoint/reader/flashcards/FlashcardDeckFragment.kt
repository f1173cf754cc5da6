/*
 * Shows the reader's flashcard decks in a list and routes actions on them to the shared
 * ReaderViewModel. The adapter is built once the binding exists and is fed by collecting
 * flashcardDecksWithList. Row taps and overflow-menu choices either open FlashcardDeckDialog in
 * the child fragment manager or send a FlashcardEvent through flashcardChannel. Deletion calls the
 * view model directly. The adapter is detached again in onDestroyBinding.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.transition.MaterialFadeThrough
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentFlashcardDeckBinding
import pl.alretix.videopoint.db.entities.FlashcardDeck
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.ReaderViewModel.FlashcardEvent
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardDeckFragment : ViewBindingFragment<FragmentFlashcardDeckBinding>() {

    /**
     * Scoped to the hosting activity, so this fragment shares one ReaderViewModel instance with
     * the other fragments of that activity.
     */
    private val viewModel by activityViewModels<ReaderViewModel>()

    private lateinit var flashcardDeckAdapter: FlashcardDeckAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): FragmentFlashcardDeckBinding {
        return FragmentFlashcardDeckBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: FragmentFlashcardDeckBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        // Created here rather than at construction, so reading this lateinit field before
        // onBindingCreated throws; a fresh adapter is made each time the view is rebuilt.
        flashcardDeckAdapter = FlashcardDeckAdapter(::onFlashcardDeckSelected, ::onOverflowClick)

        binding.toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        binding.toolbar.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.action_add -> {
                    // Adding uses the argument-less dialog, while editing passes the deck id
                    // through newInstance; both use the same tag.
                    FlashcardDeckDialog().show(childFragmentManager, "pl.alretix.videopoint.tag.FLASHCARD_DIALOG")
                    true
                }
                else -> false
            }
        }

        binding.flashcardDeckRecycler.run {
            setHasFixedSize(true)
            adapter = flashcardDeckAdapter
        }

        // Collecting on the view lifecycle scope cancels the collection when the view is
        // destroyed, so submitList never runs against a torn-down view.
        viewModel.flashcardDecksWithList
            .onEach(flashcardDeckAdapter::submitList)
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun onFlashcardDeckSelected(flashcardDeck: FlashcardDeck) {
        // Throws if the deck has no id.
        viewModel.flashcardChannel.send(FlashcardEvent.OpenFlashcardListRequested(flashcardDeck.id!!))
    }

    private fun onOverflowClick(view: View, studyItemCount: Int, flashcardDeck: FlashcardDeck) {
        PopupMenu(requireContext(), view, Gravity.BOTTOM).run {
            inflate(R.menu.menu_flashcard_deck_popup)

            // Study mode only makes sense for a deck that has cards
            val studyModeItem = menu.findItem(R.id.action_study_mode)
            // findItem may return null, hence the safe call; a count of 0 hides the item, 3 shows
            // it.
            studyModeItem?.isVisible = studyItemCount > 0

            setOnMenuItemClickListener {
                return@setOnMenuItemClickListener when (it.itemId) {
                    R.id.action_edit -> {
                        FlashcardDeckDialog.newInstance(flashcardDeck.id!!).show(childFragmentManager, "pl.alretix.videopoint.tag.FLASHCARD_DIALOG")
                        true
                    }
                    R.id.action_delete -> {
                        // Both ids must be non-null; either being null throws before the view
                        // model is called.
                        viewModel.deleteFlashcardDeck(flashcardDeck.id!!, flashcardDeck.syncId!!)
                        true
                    }
                    R.id.action_study_mode -> {
                        viewModel.flashcardChannel.send(FlashcardEvent.OpenFlashcardStudyRequested(flashcardDeck.id!!))
                        true
                    }
                    else -> false
                }
            }

            // setForceShowIcon exists only from API 29, so older devices show the menu without
            // icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForceShowIcon(true)
            }

            show()
        }
    }

    override fun onDestroyBinding(binding: FragmentFlashcardDeckBinding) {
        // Drops the RecyclerView's link to the adapter when the view is torn down.
        binding.flashcardDeckRecycler.adapter = null
    }

}
