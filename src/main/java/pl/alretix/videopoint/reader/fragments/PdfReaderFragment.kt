/*
 * Shows a PDF in a Pdfium-backed navigator hosted as a child fragment, and wires toolbar actions,
 * theme, bookmarks and text-to-speech around it. onCreate installs the navigator's fragment
 * factory. onCreateBinding adds the navigator, or finds it again by tag, and hands it to the base
 * class. onBindingCreated then binds preferences, menu handlers, the theme flow and the speech
 * listener. Page text for speech is pulled with PdfBox off the main thread. A failed resource load
 * shows a toast and closes the activity, and each stop syncs the current locator.
 */
package pl.alretix.videopoint.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.speech.tts.UtteranceProgressListener
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.adapters.pdfium.navigator.PdfiumPreferences
import org.readium.adapters.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.adapters.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.services.positions
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentReaderBinding
import pl.alretix.videopoint.reader.PdfReaderInitData
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.preferences.ReaderPreferencesViewModel
import pl.alretix.videopoint.settings.SettingsActivity
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.setGone
import pl.alretix.videopoint.utils.setVisible
import pl.alretix.videopoint.utils.showToast
import java.io.File

class PdfReaderFragment : BaseReaderFragment(), PdfNavigatorFragment.Listener {

    companion object {
        private const val NAVIGATOR_FRAGMENT_TAG = "pdf_navigator"
    }

    override lateinit var navigator: PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws ClassCastException if the view model was not given PdfReaderInitData.
        val readerInitData = viewModel.readerInitData as PdfReaderInitData

        // The factory must be set before super.onCreate, because the child fragment manager
        // restores saved fragments during that call and needs this factory to rebuild
        // PdfNavigatorFragment with its locator, listener and preferences.
        childFragmentManager.fragmentFactory =
            readerInitData.navigatorFactory.createFragmentFactory(
                initialLocator = readerInitData.initialLocation,
                listener = this,
                initialPreferences = readerInitData.preferencesManager.preferences.value
            )

        super.onCreate(savedInstanceState)
    }

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentReaderBinding {
        // Runs only on first creation; after recreation the navigator is already restored under
        // the same tag, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val fragment = childFragmentManager.fragmentFactory.instantiate(
                ClassLoader.getSystemClassLoader(),
                PdfNavigatorFragment::class.java.name
            )

            // commitNow attaches the fragment synchronously, so the findFragmentByTag call just
            // below can already see it.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_reader_container,
                    fragment,
                    NAVIGATOR_FRAGMENT_TAG
                )
                .commitNow()
        }
        // The non-null assertion relies on the fragment having been either added above or restored
        // under the same tag.
        navigator =
            childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG)!! as PdfNavigatorFragment<PdfiumSettings, PdfiumPreferences>
        // The base class keeps its own reference to the same navigator.
        navigatorFragment = navigator
        return super.onCreateBinding(inflater, savedInstanceState)
    }

    override fun onBindingCreated(
        binding: FragmentReaderBinding,
        savedInstanceState: Bundle?
    ) {
        super.onBindingCreated(binding, savedInstanceState)

        (viewModel.settings as ReaderPreferencesViewModel<PdfiumSettings, PdfiumPreferences>)
            .bind(navigator, viewLifecycleOwner)
        binding.actionOutline.setOnClickListener {
            viewModel.activityChannel.send(ReaderViewModel.Event.OpenOutlineRequested(navigator.currentLocator.value.href))
        }
        binding.toolbar.apply {
            inflateMenu(R.menu.menu_pdf)
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_settings -> {
                        startActivity(Intent(requireContext(), SettingsActivity::class.java).apply {
                            `package` = requireContext().packageName
                            putExtra("READER_SETTINGS", true)
                        })

                    }
                    R.id.action_theme -> {
                        val settings = viewModel.settings
                        (settings?.editor as PdfiumPreferencesEditor).apply {
                            // Flips the explicit preference if one is set, otherwise the effective
                            // value; for example, an unset preference with an effective value of
                            // false becomes true.
                            darkTheme.set(!(darkTheme.value ?: darkTheme.effectiveValue))
                        }
                        // The toggled editor value is committed to the settings view model.
                        settings!!.commit()
                    }
                    R.id.action_bookmark -> {
                        // A checked item deletes the first stored bookmark whose locations equal
                        // the current locator's locations; if none matches, nothing happens.
                        if (menuItem.isChecked) //un-bookmark
                        {
                            viewModel.bookmarkLocations.value.firstOrNull { l -> l == navigator.currentLocator.value.locations }
                                ?.let { location -> viewModel.deleteBookmarkEvent(location) }
                        } else //bookmark
                        {
                            viewModel.insertBookmark(navigator.currentLocator.value)
                        }
                    }
                    R.id.action_tutorial -> {
                        prepareTutorial()
                    }
                    R.id.action_tts -> {
                        textToSpeech()
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                // Handled items return true, while unknown ids return false from the else branch
                // above.
                true
            }
        }
        // Captured once before collecting, so readerThemeChanged is set only when an emission
        // differs from this starting value.
        val themeSetting = viewModel.settings?.pdfTheme?.value
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission switches app-wide night mode, shows the icon for the opposite theme
            // and refreshes the background; if settings or pdfTheme is null, nothing is collected.
            viewModel.settings?.pdfTheme?.onEach { isDarkTheme ->
                if (themeSetting != isDarkTheme) {
                    readerThemeChanged = true
                }
                if (isDarkTheme) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    binding.toolbar.menu.findItem(R.id.action_theme)?.icon =
                        requireContext().getDrawableCompat(R.drawable.ic_light_theme)
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    binding.toolbar.menu.findItem(R.id.action_theme)?.icon =
                        requireContext().getDrawableCompat(R.drawable.ic_dark_theme)
                }
                setThemeBackground()
            }?.launchIn(this)
        }
        // The speech callbacks swap the menu title between stop and start; errors are ignored.
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                requireBinding().toolbar.menu?.findItem(R.id.action_tts)?.setTitle(R.string.tts_stop)
            }

            override fun onDone(utteranceId: String?) {
                requireBinding().toolbar.menu?.findItem(R.id.action_tts)?.setTitle(R.string.tts_start)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
            }
        })
    }

    /**
     * For example, with contents entries at page=3 and page=10 and currentPage 5, the first entry
     * not before 5 is 10, giving 10 + 1 - 5 = 6. With no such entry, 120 positions and page 115
     * give 5. Hrefs without a parsable number count as 0.
     */
    override suspend fun updatePagesLeft(currentPage: Int): Int {
        val index = publication.tableOfContents.indexOfFirst { link ->
            (link.href.substringAfter("page=").toIntOrNull() ?: 0) >= currentPage
        }
        return if (index >= 0) {
            (publication.tableOfContents[index].href.substringAfter("page=")
                .toIntOrNull() ?: 0) + 1 - currentPage
        } else {
            publication.positions().size - currentPage
        }
    }

    private fun textToSpeech() {
        // A second tap while speaking stops playback instead of starting a new read.
        if (!textToSpeech.isSpeaking) {
            val binding = requireBinding()
            binding.ttsLoader.setVisible()
            // PDF parsing runs on the IO dispatcher, away from the main thread.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Any failure becomes null, so the loader is still hidden but nothing is read.
                val text = kotlin.runCatching {
                    PDDocument.load(File(viewModel.path)).use { document ->
                        val stripper = PDFTextStripper()
                        // With no position, the result is null. PDFTextStripper page bounds are
                        // inclusive, so position 4 extracts pages 4 and 5. Newlines become spaces
                        // before the edges are trimmed.
                        navigator.currentLocator.value.locations.position?.let {
                            stripper.startPage = it
                            stripper.endPage = it + 1
                            stripper.getText(document)
                                .replace(Regex("\\n"), " ")
                                .replace(
                                    Regex("^\\s*(?:\\w\\s*){32}"),
                                    ""
                                ) // drop the first 32 word characters (with the whitespace around them)
                                .replace(
                                    Regex("\\s*(?:\\w\\s*){32}$"),
                                    ""
                                )  // drop the last 32 word characters (with the whitespace around them)
                        }
                    }
                }.getOrNull()
                // Hides the loader and starts speech back on the main thread, where the views
                // live.
                withContext(Dispatchers.Main) {
                    binding.ttsLoader.setGone()
                    text?.let { readAloud(it) }
                }
            }
        } else {
            // Stopping also resets the menu title right here.
            textToSpeech.stop()
            requireBinding().toolbar.menu?.findItem(R.id.action_tts)?.setTitle(R.string.tts_start)
        }
    }

    override fun onResourceLoadFailed(link: Link, error: Resource.Exception) {
        // Out-of-memory failures get their own message, and every other error gets the generic PDF
        // error.
        val text = when (error) {
            is Resource.Exception.OutOfMemory -> requireContext().getString(R.string.pdf_exception_out_of_mememory)
            else -> requireContext().getString(R.string.pdf_error)
        }
        requireContext().showToast(text)
        // A failed resource ends the whole reader activity rather than leaving a broken page.
        requireActivity().finish()
    }

    override fun onStop() {
        super.onStop()
        // On every stop, the current locator is serialized to JSON, prefixed with "pdf" and passed
        // with "set" and viewModel.troya to syncBookmark.
        Functions.syncBookmark(requireContext(), "set", viewModel.troya, "pdf${navigator.currentLocator.value.toJSON()}")
    }
}
