/*
 * Shows the end-of-deck summary for one flashcard deck, with the number of learned cards, the
 * total number of cards, and three buttons to replay, shuffle or leave. The deck ID comes in
 * through the arguments. The counts come from the activity-scoped ReaderViewModel flow, collected
 * while the view exists. The button actions are lambdas held in fields, set by newInstance or
 * otherwise borrowed from a fresh summary that the pager's adapter builds.
 */
package pl.alretix.videopoint.reader.flashcards

import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.transition.MaterialFadeThrough
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentFlashcardSummaryBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardSummaryFragment : ViewBindingFragment<FragmentFlashcardSummaryBinding>() {

    companion object {

        /**
         * Bundle key for the deck ID, written in newInstance and read back in onBindingCreated.
         */
        private const val KEY_FLASHCARD_DECK_ID = ".key.FLASHCARD_DECK_ID"

        fun newInstance(
            flashcardDeckId: Int,
            onReplay: () -> Unit,
            onShuffle: () -> Unit,
            onEnd: () -> Unit
        ) =
            FlashcardSummaryFragment().apply {
                // Only the deck ID goes through the arguments bundle, which the framework restores
                // on recreation; the three callbacks are plain fields.
                arguments = Bundle().apply {
                    putInt(KEY_FLASHCARD_DECK_ID, flashcardDeckId)
                }

                this.onReplay = onReplay
                this.onShuffle = onShuffle
                this.onEnd = onEnd
            }
    }

    /**
     * Set by newInstance. A fragment the system makes again (after rotation) takes them at the
     * first click from a summary that its pager's adapter makes.
     */
    private val made by lazy {
        val adapter = requireParentFragment().requireView().findViewById<ViewPager2>(R.id.study_pager).adapter as StudyFragmentStateAdapter
        // Needs the parent view to hold study_pager with a StudyFragmentStateAdapter, or the cast
        // throws; the last position is the summary, e.g. itemCount 5 gives createFragment(4).
        adapter.createFragment(adapter.itemCount - 1) as FlashcardSummaryFragment
    }
    /**
     * These defaults forward to made, and the assignments in newInstance overwrite them, so made
     * is resolved only when a default runs.
     */
    private var onReplay: () -> Unit = { made.onReplay() }
    private var onShuffle: () -> Unit = { made.onShuffle() }
    private var onEnd: () -> Unit = { made.onEnd() }

    private val viewModel: ReaderViewModel by activityViewModels()

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentFlashcardSummaryBinding = FragmentFlashcardSummaryBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    /**
     * Collection is tied to viewLifecycleOwner, so it stops when the view is destroyed; every
     * emitted list must contain this deck or first throws.
     */
    override fun onBindingCreated(binding: FragmentFlashcardSummaryBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        // Read flashcard deck ID from arguments
        val flashcardDeckId = requireArguments().getInt(KEY_FLASHCARD_DECK_ID)

        // Get user answers stats
        viewModel.flashcardDecksWithList.onEach { decksWithList ->
            val deckWithList = decksWithList.first { deckWithList ->
                deckWithList.flashcardDeck.id == flashcardDeckId
            }
            // Only true counts, so null and false both read as not learned; with 5 cards, 3 of
            // them true, result shows "3" and all shows "5".
            binding.result.text = deckWithList.flashcards.count { it.hasLearned == true }.toString()
            binding.all.text = deckWithList.flashcards.size.toString()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Set button listeners
        binding.repeat.setOnClickListener {
            onReplay()
        }

        binding.shuffle.setOnClickListener {
            onShuffle()
        }

        binding.close.setOnClickListener {
            onEnd()
        }
    }
}
