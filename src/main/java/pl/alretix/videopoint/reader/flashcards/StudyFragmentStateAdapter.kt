/*
 * Supplies the study ViewPager2 with one card page per flashcard, then one summary page. The
 * summary's callbacks close over the pager and this adapter. Replay jumps to page 0, shuffle
 * installs a new adapter in shuffled order, and end pops the host fragment's back stack.
 */
package pl.alretix.videopoint.reader.flashcards

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import pl.alretix.videopoint.db.entities.Flashcard

internal class StudyFragmentStateAdapter(
    val fragment: Fragment, val flashcards: List<Flashcard>, val flashcardDeckId: Int,
    val pager: ViewPager2
) : FragmentStateAdapter(fragment) {

    /**
     * One extra slot for the summary; with 4 cards, positions 0–3 are cards and 4 is the summary,
     * and an empty list gives only the summary.
     */
    override fun getItemCount(): Int = flashcards.size + 1

    override fun createFragment(position: Int): Fragment {
        return if (position < flashcards.size) {
            // Every flashcard must have a non-null id, or !! throws.
            FlashcardCardFragment.newInstance(flashcards[position].id!!)
        }
        else {
            FlashcardSummaryFragment.newInstance(
                flashcardDeckId = flashcardDeckId,
                onReplay = {
                    pager.setCurrentItem(0, false)
                },
                onShuffle = { shuffle() },
                onEnd = {
                    fragment.parentFragmentManager.popBackStack()
                }
            )
        }
    }

    private fun shuffle() {
        val shuffled = flashcards.shuffled()
        // flashcards is a read-only val, so a new adapter holding a shuffled copy replaces this
        // one.
        pager.adapter = StudyFragmentStateAdapter(fragment, shuffled, flashcardDeckId, pager)
        pager.invalidate()
        pager.setCurrentItem(0, false)
    }

}
