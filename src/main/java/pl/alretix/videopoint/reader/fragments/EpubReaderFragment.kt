/*
 * Hosts a Readium EPUB navigator as a child fragment and connects the reader toolbar, preferences
 * and theme to it. onCreate installs the navigator's fragment factory from the EPUB init data,
 * onCreateBinding adds the navigator once and looks it up by tag, and onBindingCreated wires the
 * controls; this order matters because each step uses what the one before set up. Toolbar actions
 * either call the view model directly (bookmarks, read aloud) or send an event through its
 * activityChannel for the activity to open another screen. The current locator is sent to the
 * server on every stop.
 */
package pl.alretix.videopoint.reader.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentReaderBinding
import pl.alretix.videopoint.reader.EpubReaderInitData
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.preferences.EpubPreferencesDialog
import pl.alretix.videopoint.reader.preferences.ReaderPreferencesViewModel
import pl.alretix.videopoint.settings.SettingsActivity

class EpubReaderFragment : BaseReaderFragment(), EpubNavigatorFragment.Listener {

    /**
     * The tag is how the navigator is found again after the fragment manager recreates it, so
     * adding and looking up must use the same value.
     */
    companion object {
        private const val NAVIGATOR_FRAGMENT_TAG = "epub_navigator"
    }

    /**
     * Assigned in onCreateBinding; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var navigator: EpubNavigatorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Throws ClassCastException unless the view model was opened with EPUB init data, so this
        // fragment is only usable for EPUB publications.
        val readerInitData = viewModel.readerInitData as EpubReaderInitData

        // The factory must be set before super.onCreate, because that call restores child
        // fragments through it. A text selection opens the highlight popup.
        childFragmentManager.fragmentFactory =
            readerInitData.navigatorFactory.createFragmentFactory(
                initialLocator = readerInitData.initialLocation,
                initialPreferences = readerInitData.preferencesManager.preferences.value,
                listener = this,
                configuration = EpubNavigatorFragment.Configuration {
                    selectionActionModeCallback = customSelectionActionModeCallback
                }
            )

        super.onCreate(savedInstanceState)
    }

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentReaderBinding {
        // On restore the fragment manager recreates the navigator under the same tag.
        if (savedInstanceState == null) {
            // Instantiating through the factory installed in onCreate is what gives the navigator
            // its initial locator, preferences and listener.
            val fragment = childFragmentManager.fragmentFactory.instantiate(
                ClassLoader.getSystemClassLoader(),
                EpubNavigatorFragment::class.java.name
            )

            // commitNow runs the transaction synchronously, so findFragmentByTag below already
            // sees the fragment; with a plain commit the lookup would return null and the !! would
            // throw.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_reader_container,
                    fragment,
                    NAVIGATOR_FRAGMENT_TAG
                )
                .commitNow()
        }
        // Reached on both the first creation and a restore, and in both cases the navigator is
        // registered under the tag by now.
        navigator =
            childFragmentManager.findFragmentByTag(NAVIGATOR_FRAGMENT_TAG)!! as EpubNavigatorFragment
        // Both fields point at the same navigator and are set before the base binding is created.
        navigatorFragment = navigator
        return super.onCreateBinding(inflater, savedInstanceState)
    }

    override fun onBindingCreated(
        binding: FragmentReaderBinding,
        savedInstanceState: Bundle?
    ) {
        super.onBindingCreated(binding, savedInstanceState)

        // The cast is unchecked at runtime; for EPUB init data the settings view model is built
        // with EpubSettings and EpubPreferences, so it matches here. bind pushes every preferences
        // value to the navigator while the view's lifecycle is started.
        @Suppress("UNCHECKED_CAST")
        (viewModel.settings as ReaderPreferencesViewModel<EpubSettings, EpubPreferences>)
            .bind(navigator, viewLifecycleOwner)
        binding.actionOutline.setOnClickListener {
            // The outline request carries the href of the resource now shown.
            viewModel.activityChannel.send(ReaderViewModel.Event.OpenOutlineRequested(navigator.currentLocator.value.href))
        }
        binding.toolbar.apply {
            inflateMenu(R.menu.menu_epub)
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_bookmark -> {
                        // A checked item means the current location is bookmarked.
                        if (menuItem.isChecked) {
                            // Deletes the stored bookmark whose locations equal the current
                            // locator's locations; if none matches, nothing is deleted even though
                            // the item was checked.
                            viewModel.bookmarkLocations.value.firstOrNull { l -> l == navigator.currentLocator.value.locations }
                                ?.let { location -> viewModel.deleteBookmarkEvent(location) }
                        } else {
                            viewModel.insertBookmark(navigator.currentLocator.value)
                        }
                    }
                    R.id.action_search -> {
                        viewModel.activityChannel.send(ReaderViewModel.Event.OpenSearchRequested())
                    }
                    R.id.action_flashcards -> {
                        viewModel.activityChannel.send(ReaderViewModel.Event.OpenFlashcardRequested)
                    }
                    R.id.action_preferences -> {
                        EpubPreferencesDialog().show(childFragmentManager, EpubPreferencesDialog.TAG)
                    }
                    R.id.action_tts -> {
                        // Reads aloud from the text shown; the controls appear while it plays.
                        viewLifecycleOwner.lifecycleScope.launch {
                            // firstVisibleElementLocator suspends, hence the coroutine; when tts
                            // is null (no text to read aloud) the call is skipped.
                            viewModel.tts?.start(navigator.firstVisibleElementLocator())
                        }
                    }
                    R.id.action_settings -> {
                        startActivity(Intent(requireContext(), SettingsActivity::class.java).apply {
                            `package` = requireContext().packageName
                            putExtra("READER_SETTINGS", true)
                        })
                    }
                    R.id.action_tutorial -> {
                        prepareTutorial()
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                // Every handled item consumes the click by returning true; unknown ids return
                // false so other handlers can take them.
                true
            }
        }
        // The theme at bind time: a later different theme marks the reader theme as changed.
        val themeSetting = viewModel.settings?.epubTheme?.value
        viewLifecycleOwner.lifecycleScope.launch {
            // A StateFlow emits its current value first, so this runs once at once with theme
            // equal to themeSetting (no change flagged) and only a later different theme sets
            // readerThemeChanged; setThemeBackground runs on every value.
            viewModel.settings?.epubTheme?.onEach { theme ->
                if (themeSetting != theme) {
                    readerThemeChanged = true
                }
                setThemeBackground()
            }?.launchIn(this)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            observeSelectionActionMode()
        }
    }

    /**
     * The positions left in the current chapter (reading order item) after [position].
     */
    override suspend fun updatePagesLeft(position: Int): Int {
        // positionsByReadingOrder gives one list of positions per reading order item; the chapter
        // is the list that contains position, and when none does the result is 0. For a chapter
        // holding positions 10 to 14 and position 12, the result is 14 - 12 = 2.
        val chapter = publication.positionsByReadingOrder().firstOrNull { positions ->
            positions.any { it.locations.position == position }
        } ?: return 0
        // If the last position has no number, the fallback makes the result 0.
        return (chapter.last().locations.position ?: position) - position
    }

    override fun onStop() {
        super.onStop()
        // The current locator is saved on the server as JSON with an "epub" prefix each time the
        // fragment stops.
        Functions.syncBookmark(requireContext(), "set", viewModel.troya, "epub${navigator.currentLocator.value.toJSON()}")
    }
}
