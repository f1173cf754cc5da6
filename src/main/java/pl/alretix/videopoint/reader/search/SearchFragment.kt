/*
 * Runs a search screen on top of the activity-wide ReaderViewModel. A query passed as an argument,
 * or typed and confirmed with the keyboard's search action, goes to viewModel.search. Paged
 * results come back through searchResult into a SearchAdapter. The refresh load state and
 * searchLocators decide whether the spinner, the list or the empty layout is shown. Tapping a
 * result sends its Locator back as a fragment result under REQUEST_KEY. Destroying the view
 * cancels the search and hides the keyboard.
 */
package pl.alretix.videopoint.reader.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import com.google.android.material.transition.MaterialSharedAxis
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.readium.r2.shared.publication.Locator
import pl.alretix.videopoint.databinding.FragmentSearchBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getSystemServiceCompat
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class SearchFragment : ViewBindingFragment<FragmentSearchBinding>() {

    /**
     * Scoped to the activity, so search state is shared with other fragments of the same activity.
     */
    private val viewModel: ReaderViewModel by activityViewModels()
    private val inputMethodManager: InputMethodManager by lifecycleObject {
        it.getContext().getSystemServiceCompat(InputMethodManager::class)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Z axis is used when this screen enters or is popped, and the X axis when another
        // fragment covers or uncovers it.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    private lateinit var searchAdapter: SearchAdapter

    /**
     * Lives on the fragment instance, not the view, so it outlasts a view rebuilt from the back
     * stack. It also gates the empty layout.
     */
    private var launchedKeyboard = false

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentSearchBinding =
        FragmentSearchBinding.inflate(inflater)

    override fun onBindingCreated(binding: FragmentSearchBinding, savedInstanceState: Bundle?) {
        super.onBindingCreated(binding, savedInstanceState)

        // With a null query from newInstance, getString returns null and neither the prefill nor
        // the search runs.
        arguments?.getString(KEY_QUERY)?.let { query ->
            binding.searchEditText.setText(query)
            viewModel.search(requireArguments().getString(KEY_QUERY))
        }

        searchAdapter = SearchAdapter(::onSearchSelected)

        viewModel.clearSearchLocators()
        // The collectors run in the view lifecycle scope, so they stop when the binding is
        // destroyed.
        viewModel.searchResult.onEach { pagingData ->
            searchAdapter.submitData(pagingData)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        viewModel.searchLocators.onEach { searchLocators ->
            binding.searchRecycler.isVisible = searchLocators.isNotEmpty()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Returns a fresh search to the first item instead of keeping the old scroll offset.
        viewModel.searchChannel.receive(viewLifecycleOwner) { event ->
            if (event == ReaderViewModel.Event.StartNewSearch) {
                binding.searchRecycler.scrollToPosition(0)
            }
        }

        // Reacts only to changes in refresh, so loading more pages at the end does not flash the
        // spinner. Loading shows only the spinner. NotLoading shows the list, plus the empty
        // layout when there are no locators. Error hides all three.
        searchAdapter.loadStateFlow
            .distinctUntilChangedBy { it.refresh }
            .onEach { loadStates ->
                binding.progressIndicator.isVisible = loadStates.refresh is LoadState.Loading
                binding.searchRecycler.isVisible = loadStates.refresh is LoadState.NotLoading
                binding.emptySearchLayout.isVisible = loadStates.refresh is LoadState.NotLoading
                        && viewModel.searchLocators.value.isEmpty()
                        && launchedKeyboard
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }

        // Returning true consumes the search action. Other actions fall through to default
        // handling.
        binding.searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.search(binding.searchEditText.text?.toString()?.trim())
                hideKeyboard()
                true
            } else {
                false
            }
        }

        if (!launchedKeyboard) {
            showKeyboard(binding.searchEditText)
            launchedKeyboard = true
        }

        binding.searchRecycler.adapter = searchAdapter
    }

    private fun onSearchSelected(locator: Locator) {
        val bundle = Bundle()
        bundle.putParcelable(REQUEST_KEY, locator)
        setFragmentResult(REQUEST_KEY, bundle)
    }

    private fun showKeyboard(editText: View) {
        editText.requestFocus()
        // Focus is requested first. The soft input is shown 200 ms later.
        editText.postDelayed({
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Detaching the adapter keeps the recycler from holding it after the view goes away.
     */
    override fun onDestroyBinding(binding: FragmentSearchBinding) {

        viewModel.cancelSearch()
        hideKeyboard()
        binding.toolbar.setOnMenuItemClickListener(null)
        binding.searchRecycler.adapter = null

    }

    companion object {
        /**
         * The class name is used both as the result key and as the bundle key for the Locator.
         */
        val REQUEST_KEY = SearchFragment::class.java.name
        private const val KEY_QUERY = ".key.QUERY"

        fun newInstance(query: String?) = SearchFragment().apply {
            arguments = bundleOf(KEY_QUERY to query)
        }
    }
}
