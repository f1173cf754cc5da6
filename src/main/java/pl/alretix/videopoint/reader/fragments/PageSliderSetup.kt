/*
 * Sets up the page slider over the publication's position list. Dragging previews the page number
 * in the footer, and releasing jumps the navigator there. After a three-second pause it either
 * starts the tutorial or fetches a saved bookmark and asks about it.
 */
package pl.alretix.videopoint.reader.fragments

import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.services.positions
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentReaderBinding

internal suspend fun BaseReaderFragment.setUpPageSlider(binding: FragmentReaderBinding) {
    val positions = publication.positions()
    val pageSlider = binding.pageSlider
    pageSlider.apply {
        stepSize = 1f
        valueFrom = 1f
        valueTo = positions.size.toFloat()
        // Positions are 1-based to match valueFrom, and a locator with no position starts the
        // slider at 1.
        value = navigator.currentLocator.value.locations.position?.toFloat() ?: 1f
        addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                binding.footerPageNumber.text =
                    getString(R.string.ebook_page, value.toInt(), positions.size)
            }
        }
        addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                slider.isActivated = true
            }

            override fun onStopTrackingTouch(slider: Slider) {
                slider.isActivated = false
                // Slider value 1 maps to positions[0], so releasing at 5 goes to the fifth
                // position.
                navigator.go(positions[(slider.value - 1).toInt()], true)
            }
        })
    }
    delay(3000)
    if (!settings.readerTutorial) {
        prepareTutorial()
    } else {
        // The bookmark prompt is skipped when the fragment was recreated by a reader theme change.
        if (!readerThemeChanged) {
            Functions.syncBookmark(
                requireContext(),
                "get",
                viewModel.troya
            ) {
                // The sync callback is not suspending, so the suspending askToGo is launched in
                // the fragment's lifecycle scope.
                lifecycleScope.launch {
                    askToGo(it)
                }
            }
        }
    }
}
