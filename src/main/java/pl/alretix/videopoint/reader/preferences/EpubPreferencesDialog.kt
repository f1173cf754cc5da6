/*
 * Shows a top-anchored, undimmed dialog for editing EPUB reading preferences through the Readium
 * preferences editor held by the shared reader view model. Each control changes one editor
 * preference and then calls settings.commit() straight away; there is no separate apply or cancel
 * step. A coroutine collects the preferences manager's flow and refreshes the font label,
 * alignment button and theme checkmark on each emission. Brightness is handled differently: the
 * slider and switch also write the activity window's brightness directly. Two tabs switch between
 * the text and display sections, and the selected tab survives recreation through the saved-state
 * bundle.
 */
package pl.alretix.videopoint.reader.preferences

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.withSupportedValues
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogEpubPreferencesBinding
import pl.alretix.videopoint.reader.EpubReaderInitData
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.utils.BASKERVVILLE
import pl.alretix.videopoint.reader.utils.LITERATA
import pl.alretix.videopoint.reader.utils.VOLLKORN
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.getStringArray
import pl.alretix.videopoint.utils.isLandscape
import pl.alretix.videopoint.utils.setBrightness
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class EpubPreferencesDialog : ViewBindingDialogFragment<DialogEpubPreferencesBinding>() {
    /**
     * Scoped to the host activity, so this dialog sees the same settings and reader init data that
     * the reader screen set up.
     */
    private val viewModel: ReaderViewModel by activityViewModels()

    /**
     * Stores the tab index so that onBindingCreated can reselect it after recreation; the binding
     * must still exist when this runs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTED_TAB_POSITION, requireBinding().tabLayout.selectedTabPosition)
    }

    override fun onCreateBinding(inflater: LayoutInflater) =
        DialogEpubPreferencesBinding.inflate(inflater)

    override fun onBindingCreated(
        binding: DialogEpubPreferencesBinding,
        savedInstanceState: Bundle?
    ) {
        super.onBindingCreated(binding, savedInstanceState)

        // No dimming keeps the page visible behind the dialog. Width wraps content in landscape
        // and fills the screen otherwise, and height always wraps.
        requireDialog().window?.run {
            setDimAmount(0f)
            setGravity(Gravity.TOP)
            val width = if (requireContext().isLandscape())
                ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // This must run only after settings is set; otherwise the !! throws. The cast also throws
        // if the editor is not an EPUB editor.
        val settings = viewModel.settings!!
        val editor = settings.editor as EpubPreferencesEditor
        // The order of this list is the menu order, and the font menu's click handler looks values
        // up by that index. The leading null stands for the default font.
        val fontFamilyPreference = editor.fontFamily.withSupportedValues(
            null,
            FontFamily.SANS_SERIF,
            FontFamily.LITERATA,
            FontFamily.BASKERVVILLE,
            FontFamily.VOLLKORN,
            FontFamily.OPEN_DYSLEXIC
        )
        // This order must match the entries of R.array.text_alignment, because menu titles are
        // taken from that array by the same index.
        val textAlignPreference = editor.textAlign.withSupportedValues(
            listOf(
                null,
                TextAlign.LEFT,
                TextAlign.JUSTIFY
            )
        )

        // Tied to the view lifecycle, so collection stops when the view is destroyed.
        // collectLatest drops an unfinished update when newer preferences arrive.
        viewLifecycleOwner.lifecycleScope.launch {
            val readerInitData = viewModel.readerInitData as EpubReaderInitData
            // SANS_SERIF is shown as "Sans-serif", other families by their name, and null as the
            // default_font string. The menu builder below uses the same rule.
            readerInitData.preferencesManager.preferences.collectLatest { preferences ->
                binding.fontFamily.text = if (preferences.fontFamily == FontFamily.SANS_SERIF)
                    "Sans-serif" else preferences.fontFamily?.name ?: requireContext().getString(R.string.default_font)

                // LEFT and the default case share the left-align icon and differ only in their
                // label.
                when (preferences.textAlign) {
                    TextAlign.LEFT -> binding.textAlignment.apply {
                        icon = requireContext().getDrawableCompat(R.drawable.ic_align_left)
                        text = requireContext().getString(R.string.align_left)
                    }
                    TextAlign.JUSTIFY -> binding.textAlignment.apply {
                        icon = requireContext().getDrawableCompat(R.drawable.ic_align_justify)
                        text = requireContext().getString(R.string.align_justify)
                    }
                    else -> binding.textAlignment.apply {
                        icon = requireContext().getDrawableCompat(R.drawable.ic_align_left)
                        text = requireContext().getString(R.string.align_default)
                    }
                }

                // Reads the editor's current theme value, not the collected preferences. Exactly
                // one of the three buttons gets the checkmark, and a null theme falls through to
                // light.
                when (editor.theme.value) {
                    org.readium.r2.navigator.preferences.Theme.DARK -> {
                        binding.themeDark.icon =
                            requireContext().getDrawableCompat(R.drawable.ic_selected)
                        binding.themeLight.icon = null
                        binding.themeSepia.icon = null
                    }
                    org.readium.r2.navigator.preferences.Theme.SEPIA -> {
                        binding.themeSepia.icon =
                            requireContext().getDrawableCompat(R.drawable.ic_selected)
                        binding.themeLight.icon = null
                        binding.themeDark.icon = null
                    }
                    else -> {
                        binding.themeLight.icon =
                            requireContext().getDrawableCompat(R.drawable.ic_selected)
                        binding.themeDark.icon = null
                        binding.themeSepia.icon = null
                    }
                }
            }
        }

        // Each pair of buttons steps one editor preference down or up and commits at once, so
        // every tap is saved separately.
        binding.fontSizeDecrease.setOnClickListener {
            editor.fontSize.decrement()
            settings.commit()
        }
        binding.fontSizeIncrease.setOnClickListener {
            editor.fontSize.increment()
            settings.commit()
        }

        binding.marginSizeDecrease.setOnClickListener {
            editor.pageMargins.decrement()
            settings.commit()
        }
        binding.marginSizeIncrease.setOnClickListener {
            editor.pageMargins.increment()
            settings.commit()
        }

        binding.lineHeightDecrease.setOnClickListener {
            editor.lineHeight.decrement()
            settings.commit()
        }
        binding.lineHeightIncrease.setOnClickListener {
            editor.lineHeight.increment()
            settings.commit()
        }

        binding.fontFamily.setOnClickListener { v ->
            val menu = PopupMenu(requireContext(), v)
            // PopupMenu.setGravity is only available from API 23, so older devices keep the
            // default anchor alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                menu.gravity = Gravity.END
            }
            // Each item's order is its index in supportedValues, and the click handler maps the
            // item back by that order. The item id, built from hashCode with 0 for null, is not
            // used for the lookup.
            for (i in fontFamilyPreference.supportedValues.indices) {
                val family = fontFamilyPreference.supportedValues[i]
                val title = if (family == FontFamily.SANS_SERIF)
                    "Sans-serif" else family?.name ?: requireContext().getString(R.string.default_font)
                menu.menu.add(fontFamilyPreference.hashCode(), family?.hashCode() ?: 0, i, title)
            }

            menu.setOnMenuItemClickListener { item ->
                editor.fontFamily.set(fontFamilyPreference.supportedValues[item.order])
                settings.commit()
                true
            }
            menu.setOnDismissListener {
                binding.fontFamilyDropDown.rotation = 0f
            }
            // The arrow points up while the menu is open, and the dismiss listener resets it.
            binding.fontFamilyDropDown.rotation = 180f
            menu.show()
        }

        binding.textAlignment.setOnClickListener { v ->
            val menu = PopupMenu(requireContext(), v)
            // Assumes the array has at least as many entries as supportedValues (three) and lists
            // them in the same order: default, left, justify.
            val textAlignment = requireContext().getStringArray(R.array.text_alignment)
            for (i in textAlignPreference.supportedValues.indices) {
                menu.menu.add(
                    textAlignPreference.hashCode(),
                    textAlignPreference.supportedValues[i]?.hashCode() ?: 0,
                    i,
                    textAlignment[i]
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                menu.gravity = Gravity.END
            }
            menu.setOnMenuItemClickListener { item ->
                editor.textAlign.set(textAlignPreference.supportedValues[item.order])
                settings.commit()
                true
            }
            menu.setOnDismissListener {
                binding.textAlignmentDropDown.rotation = 0f
            }
            binding.textAlignmentDropDown.rotation = 180f
            menu.show()
        }

        // A checked switch means the system brightness is used, i.e. no brightness override.
        binding.brightnessSwitch.run {
            // When no explicit override value is stored, the effective value decides the initial
            // state.
            isChecked = !(editor.brightnessOverride.value
                ?: editor.brightnessOverride.effectiveValue)
            // Unchecking reapplies the stored brightness, falling back to the effective value. The
            // override preference is always stored as the inverse of the switch.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    requireActivity().window?.setBrightness(-1f)
                } else {
                    requireActivity().window?.setBrightness(
                        editor.brightness.value
                            ?: (editor.brightness.effectiveValue).toFloat()
                    )
                }
                editor.brightnessOverride.set(!isChecked)
                settings.commit()
            }
        }

        binding.brightnessDecrease.setOnClickListener {
            binding.brightnessSlider.apply {
                // Steps by 0.1 and clamps to the slider's minimum: 0.05 gives -0.05, which is not
                // above 0, so the value becomes 0.
                val newValue = value - 0.1f
                value = if (newValue > valueFrom) newValue else valueFrom
            }
            // Setting value above fires the slider's change listener, which unchecks the switch
            // and applies the brightness to the window before the preference is saved here.
            editor.brightness.set(binding.brightnessSlider.value)
            settings.commit()
        }

        binding.brightnessIncrease.setOnClickListener {
            binding.brightnessSlider.apply {
                val newValue = value + 0.1f
                // Clamps to the maximum: 0.95 + 0.1 = 1.05, which is not below 1, so the value
                // becomes 1.
                value = if (newValue < valueTo) newValue else valueTo
            }
            editor.brightness.set(binding.brightnessSlider.value)
            settings.commit()
        }

        binding.brightnessSlider.run {
            // Uses the same 0 to 1 range that the step buttons clamp to.
            valueFrom = 0f
            valueTo = 1f
            value = editor.brightness.value ?: (editor.brightness.effectiveValue).toFloat()
            // Added after the initial value is set, so opening the dialog does not uncheck the
            // switch. Unchecking an already-checked switch fires its listener, which sets the
            // override to true and commits.
            addOnChangeListener { _, brightness, _ ->
                binding.brightnessSwitch.isChecked = false
                requireActivity().window?.setBrightness(brightness)
            }
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {
                    slider.isActivated = true
                }

                // While dragging, only the window brightness changes. The preference is saved
                // once, when the finger lifts.
                override fun onStopTrackingTouch(slider: Slider) {
                    slider.isActivated = false
                    editor.brightness.set(binding.brightnessSlider.value)
                    settings.commit()
                }
            })
        }

        // Each theme button only sets and commits the theme; the checkmark is moved by the
        // preferences collector.
        binding.themeLight.setOnClickListener {
            editor.theme.set(org.readium.r2.navigator.preferences.Theme.LIGHT)
            settings.commit()
        }

        binding.themeDark.setOnClickListener {
            editor.theme.set(org.readium.r2.navigator.preferences.Theme.DARK)
            settings.commit()
        }

        binding.themeSepia.setOnClickListener {
            editor.theme.set(org.readium.r2.navigator.preferences.Theme.SEPIA)
            settings.commit()
        }

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 shows the text section. Any other position, or a null tab, shows the
                // display section.
                binding.textLayout.visibility =
                    if (tab?.position == 0) View.VISIBLE else View.GONE
                binding.displayLayout.visibility =
                    if (tab?.position == 0) View.GONE else View.VISIBLE
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        // Falls back to the first tab when there is no saved state. If the requested tab is
        // already selected, TabLayout reports a reselection, which is ignored here, so the views
        // keep their current visibility.
        binding.tabLayout.selectTab(
            binding.tabLayout.getTabAt(
                savedInstanceState?.getInt(KEY_SELECTED_TAB_POSITION) ?: 0
            )
        )
    }

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.EPUB_PREFERENCES_DIALOG"

        /**
         * Only used inside this dialog's own saved-state bundle.
         */
        private const val KEY_SELECTED_TAB_POSITION =
            ".key.KEY_SELECTED_TAB_POSITION"
    }

}
