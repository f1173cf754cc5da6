package pl.alretix.videopoint.reader.fragments

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentReaderBinding
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.getPlural
import pl.alretix.videopoint.utils.setGone

class BaseReaderFragment {
    private object SettingsFactory : (FragmentReaderBinding) -> Settings {
        override fun invoke(binding: FragmentReaderBinding): Settings =
            Settings(binding.getContext())
    }

    private fun selectHighlightTint(
        highlightId: Int?,
        description: String?,
        syncId: Int?,
        tint: Int
    ) {
        lifecycleScope.launch {
            // All three values are needed to update an existing highlight. Otherwise a new one is
            // made from the current selection.
            if (highlightId != null && description != null && syncId != null) {
                viewModel.updateHighlight(highlightId, tint, description, syncId)
            } else {
                (navigator as? SelectableNavigator)?.let { navigator ->
                    navigator.currentSelection()?.let {
                        viewModel.insertHighlight(it.locator, tint)
                    }
                    navigator.clearSelection()
                }
            }

            (navigator as? SelectableNavigator)?.let { navigator ->
                navigator.currentSelection()?.let {
                    navigator.clearSelection()
                    if (highlightId != null && description != null && syncId != null) {
                        viewModel.updateHighlight(highlightId, tint, description, syncId)
                    } else {
                        viewModel.insertHighlight(it.locator, tint)
                    }
                    // The popup and action mode close only when a selection still exists at this
                    // point.
                    popupWindow?.dismiss()
                    actionMode?.finish()
                }
            }
        }
    }

    private suspend fun applyHighlightDecorations(
        navigator: DecorableNavigator,
        highlights: List<Decoration>
    ) {
        // Each group name keeps its own decorations, so applying one list replaces only that group
        // and not the search marks.
        navigator.applyDecorations(highlights, "highlights")
    }

    private suspend fun applySearchDecorations(
        navigator: DecorableNavigator,
        searchHighlights: List<Decoration>
    ) {
        navigator.applyDecorations(searchHighlights, "search")
    }

    private suspend fun updateReaderProgress(locator: Locator) {
        with(requireBinding()) {
            loader.setGone()

            // Without a position, the page labels, slider and bookmark icon keep their old values,
            // but the progress below is still saved.
            locator.locations.position?.let { currentPosition ->
                val publicationTotalPositions = publication.positions()

                val positionsCount = publicationTotalPositions.size

                // Position and total count fill the page label, e.g. position 12 of 240 positions.
                val positionText = getString(R.string.ebook_page, currentPosition, positionsCount)
                footerPageNumber.text = positionText
                pageNumber.text = positionText
                pagesLeft.text = requireContext().getPlural(
                    R.plurals.pages_left_in_chapter, updatePagesLeft(currentPosition)
                )

                // Locations are matched by equality, so the icon shows as bookmarked only when the
                // current locations equal a saved entry.
                if (viewModel.bookmarkLocations.value.contains(locator.locations)) {
                    toolbar.menu.findItem(R.id.action_bookmark)?.apply {
                        icon = requireContext().getDrawableCompat(R.drawable.ic_bookmark)
                        setChecked(true)
                    }
                } else {
                    toolbar.menu.findItem(R.id.action_bookmark)?.apply {
                        icon = requireContext().getDrawableCompat(R.drawable.ic_bookmark_border)
                        setChecked(false)
                    }
                }

                // The position must lie within the slider's range.
                pageSlider.value = currentPosition.toFloat()
            }
        }

        // Reader type, locator JSON and total progression, separated by semicolons
        val progressLocator =
            viewModel.readerType + ";" + locator.toJSON() + ";reading_progress:;" + locator.locations.totalProgression
        viewModel.apply {
            // Saved on every locator update, whether or not a position was present. A null
            // totalProgression is written as the text "null".
            saveBookmark(progressLocator)
        }
    }

    private suspend fun updateBookmarkIcon(bookmarkLocations: List<Locator.Locations>) {
        // Uses the navigator's current locator rather than a passed one.
        if (bookmarkLocations.contains(navigator.currentLocator.value.locations)) {
            requireBinding().toolbar.menu.findItem(R.id.action_bookmark)?.apply {
                icon = requireContext().getDrawableCompat(R.drawable.ic_bookmark)
                setChecked(true)
            }
        } else {
            requireBinding().toolbar.menu.findItem(R.id.action_bookmark)?.apply {
                icon = requireContext().getDrawableCompat(R.drawable.ic_bookmark_border)
                setChecked(false)
            }
        }
    }
}
