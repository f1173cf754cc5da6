/*
 * Runs a study session for one flashcard deck by reading the deck id from the arguments, finding
 * that deck in the activity-scoped ReaderViewModel, and paging through its cards in shuffled
 * order. The pager's page callback keeps the counter and the button states in step, and only the
 * buttons move between pages. Results that child fragments send under OutlineFragment.REQUEST_KEY
 * are passed on to this fragment's parent.
 */
package pl.alretix.videopoint.reader.flashcards

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.transition.MaterialFadeThrough
import pl.alretix.videopoint.databinding.FragmentFlashcardStudyBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.outline.OutlineFragment
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardStudyFragment : ViewBindingFragment<FragmentFlashcardStudyBinding>() {
    companion object {
        private const val KEY_FLASHCARD_DECK_ID = ".key.FLASHCARD_DECK_ID"

        /**
         * The deck id is kept in the arguments so it survives recreation, and onBindingCreated
         * requires it to be there.
         */
        fun newInstance(flashcardDeckId: Int) = FlashcardStudyFragment().apply {
            arguments = Bundle().apply { putInt(KEY_FLASHCARD_DECK_ID, flashcardDeckId) }
        }
    }

    private val viewModel by activityViewModels<ReaderViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
        // Re-sends each child result under the same key, so listeners in the parent fragment
        // manager receive it unchanged.
        childFragmentManager.setFragmentResultListener(OutlineFragment.REQUEST_KEY, this) { requestKey, result ->
            setFragmentResult(requestKey, result)
        }
    }
    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ) = FragmentFlashcardStudyBinding.inflate(inflater)

    @SuppressLint("SetTextI18n")
    override fun onBindingCreated(binding: FragmentFlashcardStudyBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)
        val flashcardDeckId = requireArguments().getInt(KEY_FLASHCARD_DECK_ID)
        // first throws if no loaded deck has this id, so the decks must already be in the view
        // model before this view is built.
        val flashcardDeck = viewModel.flashcardDecksWithList.value.first {
            it.flashcardDeck.id == flashcardDeckId
        }
        binding.toolbar.apply {
            title = HtmlCompat.fromHtml(flashcardDeck.flashcardDeck.name!!, 0).toString()
            setNavigationOnClickListener {
                parentFragmentManager.popBackStack()
            }
        }
        // Shuffled each time the view is built, so the order can change after recreation.
        val cards = flashcardDeck.flashcards.shuffled()
        val adapter = StudyFragmentStateAdapter(this, cards, flashcardDeckId, binding.studyPager)
        binding.studyPager.apply {
            this.adapter = adapter
            // Swiping is off, so the page changes only through the two buttons.
            isUserInputEnabled = false
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // With 10 cards, page 0 reads 1/11 and page 10 reads 11/11; on that last page
                    // the position equals the card count, so navigation is hidden and next is
                    // disabled.
                    binding.position.text = "${position + 1}/${flashcardDeck.flashcards.size + 1}"
                    binding.navigationLayout.visibility = when(position < flashcardDeck.flashcards.size) {
                        true -> View.VISIBLE
                        false -> View.GONE
                    }
                    binding.previousCard.isEnabled = position > 0
                    binding.nextCard.isEnabled = position < flashcardDeck.flashcards.size
                }
            })
        }
        // Returning the insets untouched replaces the pager's own inset handling.
        binding.studyPager.setOnApplyWindowInsetsListener { _, insets -> insets }
        binding.previousCard.setOnClickListener {
            binding.studyPager.apply { setCurrentItem(currentItem - 1, true) }
        }
        binding.nextCard.setOnClickListener {
            binding.studyPager.apply { setCurrentItem(currentItem + 1, true) }
        }
    }
}
