/*
 * Lists the current publication's bookmarks, read from the activity-scoped ReaderViewModel, in a
 * RecyclerView backed by BookmarkAdapter. The publication is taken from the view model in
 * onCreate, before the binding callback builds the adapter. Each emission of the bookmark flow is
 * sorted, toggles the empty-state layout and is submitted to the adapter. Selecting a bookmark
 * sends its locator back as a fragment result, and the overflow action opens a dialog that can
 * delete it.
 */
package pl.alretix.videopoint.reader.outline

import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.view.isVisible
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

class BookmarkFragment : ViewBindingFragment<FragmentListViewBinding>() {
  lateinit var publication: Publication
  private val viewModel: ReaderViewModel by activityViewModels()

  private lateinit var bookmarkAdapter: BookmarkAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This must run before onBindingCreated, which passes publication to the adapter.
    publication = viewModel.publication
  }

  override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): FragmentListViewBinding {
    return FragmentListViewBinding.inflate(inflater)
  }

  override fun onBindingCreated(binding: FragmentListViewBinding, savedInstanceState: Bundle?) {
    super.onBindingCreated(binding, savedInstanceState)

    // Setup bookmark ListView
    bookmarkAdapter = BookmarkAdapter(
      publication,
      { onBookmarkSelected(it) },
      { onOverflowClick(it) }
    )
    binding.apply {
      listIcon.setImageDrawable(requireContext().getDrawableCompat(R.drawable.ic_bookmark_border))
      listLabel.text = getString(R.string.bookmark_list_label)
      listInfo.text = getString(R.string.bookmark_list_info)

      listView.setHasFixedSize(true)
      listView.adapter = bookmarkAdapter
    }

    //Use database Bookmark list
    val comparator: Comparator<ReaderBookmark> = compareBy { it.totalProgression }
    // Collection is tied to the view lifecycle, so it stops when the view is destroyed and
    // restarts with a new binding.
    viewModel.bookmarks.onEach { bookmarks ->
      val items = bookmarks.sortedWith(comparator).toMutableList()
      binding.emptyListLayout.isVisible = items.isEmpty()
      bookmarkAdapter.submitList(items)
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  private fun onBookmarkSelected(bookmark: ReaderBookmark) {
    // The locator is stored under OutlineFragment's class name and sent with
    // OutlineFragment.REQUEST_KEY, so it reaches whatever listener is registered for that key.
    setFragmentResult(
      OutlineFragment.REQUEST_KEY,
      Bundle().apply { putParcelable(OutlineFragment::class.java.name, bookmark.locator) }
    )
  }

  private fun onOverflowClick(bookmark: ReaderBookmark) {
    // Deletion runs only when the dialog invokes this callback. Both id and syncId must be
    // non-null at that point.
    OutlineDialog.newInstance(true) {
      viewModel.deleteReaderBookmark(bookmark.id!!, bookmark.syncId!!)
    }.show(childFragmentManager, OutlineDialog.TAG)
  }

  override fun onDestroyBinding(binding: FragmentListViewBinding) {
    // Detaching lets the destroyed RecyclerView and this adapter release each other. A new adapter
    // is built the next time a binding is created.
    binding.listView.adapter = null
  }
}
