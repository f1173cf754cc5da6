/*
 * Builds one page fragment per entry of outlines, in the tab order, and only the contents page
 * receives href.
 */
package pl.alretix.videopoint.reader.outline

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

internal class OutlineFragmentStateAdapter(
    fragment: Fragment,
    val href: String,
    val outlines: List<Outline>
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = outlines.size

    /**
     * A new fragment is made per call, so pages hold no shared state.
     */
    override fun createFragment(position: Int): Fragment =
        when (outlines[position]) {
            Outline.Toc -> TocFragment.newInstance(href)
            Outline.Bookmarks -> BookmarkFragment()
            Outline.Highlights -> HighlightFragment()
        }
}
