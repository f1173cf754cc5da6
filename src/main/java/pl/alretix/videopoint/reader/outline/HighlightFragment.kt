/*
 * Shows the reader's highlights inside the outline screen, backed by the activity-scoped
 * ReaderViewModel. The publication is read in onCreate, so it is available when the adapter is
 * built in onBindingCreated. Each emission of viewModel.highlights toggles the empty-state layout
 * and is submitted to the adapter. Tapping a highlight posts its locator as a fragment result. The
 * overflow control opens a dialog whose action deletes the bookmark.
 */
package pl.alretix.videopoint.reader.outline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.shared.publication.Publication
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentListViewBinding
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.views.dialog.OutlineDialog
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class HighlightFragment : ViewBindingFragment<FragmentListViewBinding>() {

    /**
     * Scoped to the activity, so this fragment sees the same publication and highlights as the
     * reader.
     */
    private val viewModel by activityViewModels<ReaderViewModel>()

    lateinit var publication: Publication
    lateinit var highlightAdapter: HighlightAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before onBindingCreated, which passes publication to the adapter; the lateinit
        // property would throw otherwise.
        publication = viewModel.publication
    }

    override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): FragmentListViewBinding {
        return FragmentListViewBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: FragmentListViewBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        highlightAdapter = HighlightAdapter(publication, ::onHighlightSelected, ::onOverflowClick)
        binding.listIcon.setImageDrawable(requireContext().getDrawableCompat(R.drawable.ic_note))
        binding.listLabel.text = getString(R.string.note_list_label)
        binding.listInfo.text = getString(R.string.note_list_info)

        with(binding.listView) {
            setHasFixedSize(true)
            adapter = highlightAdapter
        }

        // Collected in the view's lifecycle scope, so updates stop when the view is destroyed and
        // never reach a released binding.
        viewModel.highlights
            .onEach {
                binding.emptyListLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
                highlightAdapter.submitList(it)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun onHighlightSelected(highlight: ReaderBookmark) {
        // The locator goes under OutlineFragment's class name, and the result is delivered to
        // whichever listener is registered for REQUEST_KEY.
        setFragmentResult(OutlineFragment.REQUEST_KEY, bundleOf(OutlineFragment::class.java.name to highlight.locator))
    }

    private fun onOverflowClick(highlight: ReaderBookmark) {
        // The dialog's action deletes the bookmark by id and syncId; both must be non-null or the
        // call throws.
        OutlineDialog.newInstance(false) {
            viewModel.deleteReaderBookmark(highlight.id!!, highlight.syncId!!)
        }.show(childFragmentManager, OutlineDialog.TAG)
    }

    override fun onDestroyBinding(binding: FragmentListViewBinding) {
        // Detaches the adapter when the binding is destroyed; a fresh adapter is created each time
        // onBindingCreated runs.
        binding.listView.adapter = null
    }
}
