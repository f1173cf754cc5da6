/*
 * Shows the publication's table of contents as an indented, collapsible list and reports the
 * chosen entry back to the outline screen. The current chapter's href arrives as an argument and
 * is read in onCreate. Once the binding exists, the Readium links are converted recursively into
 * TocLink trees and handed to TocTreeView with that href. A selected link is turned into a locator
 * and published as a fragment result.
 */
package pl.alretix.videopoint.reader.outline

import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.DividerItemDecoration
import org.readium.r2.shared.publication.Link
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentListViewBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class TocFragment : ViewBindingFragment<FragmentListViewBinding>() {

    private val viewModel : ReaderViewModel by activityViewModels()

    private lateinit var href: String


    companion object{
        private const val HREF = "href"

        fun newInstance(href : String) : TocFragment {
            return TocFragment().apply {
                arguments = Bundle().apply {
                    putString(HREF,href)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent argument falls back to an empty string rather than failing here.
        href = requireArguments().getString(HREF, "")
    }

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentListViewBinding {
        return FragmentListViewBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: FragmentListViewBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        //add title, icon, info
        with(binding){
            listIcon.setImageDrawable(requireContext().getDrawableCompat(R.drawable.ic_book))
            listLabel.text = getString(R.string.toc_list_label)
            listInfo.text = getString(R.string.toc_list_info)

            val toc = viewModel.publication.tableOfContents.ifEmpty {
                emptyList()
            }
            val tocList = mutableListOf<TocLink>()
            toc.forEach {
                tocList.add(createTocLink(it))
            }

            // display message if empty;
            emptyListLayout.isVisible = tocList.isEmpty()

            listView.addItemDecoration(DividerItemDecoration(requireContext(),DividerItemDecoration.VERTICAL))
            // Only top-level entries are searched, so a current chapter nested under a parent is
            // not found by this lookup.
            val currentHrefPosition = tocList.indexOfFirst {
                it.flatLink.second.href == href
            }
            listView.scrollToPosition(currentHrefPosition)
            listView.setHasFixedSize(true)
            TocTreeView(
                listView,tocList,href
            ){
                onLinkSelected(it)
            }
        }

    }

    private fun onLinkSelected(link : Link){
        // A link the publication cannot turn into a locator is ignored, and no result is sent.
        val locator = viewModel.publication.locatorFromLink(link) ?: return
        // The listener registered under REQUEST_KEY must read the locator using the
        // OutlineFragment class name as the bundle key.
        setFragmentResult(
            OutlineFragment.REQUEST_KEY, bundleOf(OutlineFragment::class.java.name to locator)
        )
    }

    /**
     * Recursively wraps a link and all its descendants. Depth is carried as the pair's first
     * value, so a top-level entry is 0 and a grandchild is 2. The id is the link's hash code, so
     * equal links share an id.
     */
    private fun createTocLink(link: Link, rootLevel: Int = 0) : TocLink {
        val flatEl = Pair(rootLevel,link)
        return TocLink(
            flatEl.second.hashCode(), flatEl,
        ).apply {
            link.children.forEach {
                children.add(
                    createTocLink(it,rootLevel+1)
                )
            }
        }
    }

    /**
     * Detaches the adapter, whose callbacks reach back into this fragment, when the list view is
     * torn down.
     */
    override fun onDestroyBinding(binding: FragmentListViewBinding) {
        binding.listView.adapter = null
    }
}
