/*
 * Hosts the flashcard screens in one child container. The deck fragment is placed there when the
 * view is built, and list or study fragments are stacked on top when the shared activity view
 * model sends an open request. Events arrive through the view model's flashcard channel, which is
 * subscribed in onCreate, and each event adds a fragment for the given deck id to the back stack
 * so that Back returns to the deck.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.activityViewModels
import com.google.android.material.transition.MaterialFadeThrough
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentFlashcardBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardFragment : ViewBindingFragment<FragmentFlashcardBinding>() {
    companion object {
        /**
         * Child fragments are tagged so that findFragmentByTag can locate them after the child
         * manager restores them.
         */
        const val FLASHCARD_DECK_FRAGMENT_TAG = "flashcardDeck"
        const val FLASHCARD_LIST_FRAGMENT_TAG = "flashcardList"
        const val FLASHCARD_STUDY_FRAGMENT_TAG = "flashcardStudy"
    }

    /**
     * Set in onBindingCreated from either the restored or the newly created deck fragment, and
     * null before that.
     */
    private var flashcardDeckFragment: FlashcardDeckFragment? = null
    private val viewModel: ReaderViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()

        viewModel.flashcardChannel.receive(this) { event -> handleFlashcardFragmentEvent(event) }
    }

    override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): FragmentFlashcardBinding {
        return FragmentFlashcardBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: FragmentFlashcardBinding, savedInstanceState: Bundle?) {
        // Reuse the deck fragment restored by the child manager, or add a new one
        (childFragmentManager.findFragmentByTag(FLASHCARD_DECK_FRAGMENT_TAG) as FlashcardDeckFragment?
            ?: createFlashcardDeckFragment())?.let { flashcardDeckFragment = it }
    }

    /**
     * commitNow attaches the fragment synchronously, so the lookup below finds it; a plain commit
     * would leave it pending and the lookup would return null.
     */
    private fun createFlashcardDeckFragment(): FlashcardDeckFragment? {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, FlashcardDeckFragment(), FLASHCARD_DECK_FRAGMENT_TAG)
            commitNow()
        }
        return childFragmentManager.findFragmentByTag(FLASHCARD_DECK_FRAGMENT_TAG) as FlashcardDeckFragment?
    }

    private fun handleFlashcardFragmentEvent(event: ReaderViewModel.FlashcardEvent) {
        when (event) {
            is ReaderViewModel.FlashcardEvent.OpenFlashcardListRequested -> showFlashcardListFragment(event.flashcardDeckId)
            is ReaderViewModel.FlashcardEvent.OpenFlashcardStudyRequested -> showFlashcardStudyFragment(event.flashcardDeckId)
        }
    }

    private fun showFlashcardListFragment(flashcardDeckId: Int) {
        childFragmentManager.beginTransaction().apply {
            // Uses add rather than replace, so the deck fragment stays underneath and popping the
            // back stack shows it again without rebuilding it.
            add(
                R.id.fragment_container,
                FlashcardListFragment.newInstance(flashcardDeckId),
                FLASHCARD_LIST_FRAGMENT_TAG
            )
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Same stacking as the list screen, with its own tag and a fragment built for the deck id.
     */
    private fun showFlashcardStudyFragment(flashcardDeckId: Int) {
        childFragmentManager.beginTransaction().apply {
            add(
                R.id.fragment_container,
                FlashcardStudyFragment.newInstance(flashcardDeckId),
                FLASHCARD_STUDY_FRAGMENT_TAG
            )
            addToBackStack(null)
            commit()
        }
    }
}
