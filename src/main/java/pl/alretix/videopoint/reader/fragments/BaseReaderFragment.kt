/*
 * Serves as the shared base of the reader screens (EPUB and PDF). It wraps a navigator that
 * subclasses supply and links it to the toolbar, footer, page slider, bookmarks, search,
 * highlights and two speech engines. onCreate restores the transition axis and theme flags,
 * registers outline and search results that move the navigator, and starts a platform TextToSpeech
 * used to read selections. onBindingCreated starts the observers: each locator change updates page
 * labels, the slider and the bookmark icon and saves progress, and EPUB books also get highlight,
 * search-result and spoken-sentence decorations. Selections and tapped highlights open a popup
 * placed by computePopupRect, and taps elsewhere switch between visible bars and an immersive mode
 * whose background follows the reader theme.
 */
package pl.alretix.videopoint.reader.fragments

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.graphics.Insets
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.core.view.marginBottom
import androidx.core.view.marginLeft
import androidx.core.view.marginRight
import androidx.core.view.marginTop
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.transition.MaterialSharedAxis
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import org.json.JSONObject
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.ExperimentalDecorator
import org.readium.r2.navigator.Navigator
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.navigator.util.BaseActionModeCallback
import org.readium.r2.navigator.util.EdgeTapNavigation
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.util.Language
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentReaderBinding
import pl.alretix.videopoint.databinding.ViewActionModeBinding
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.reader.flashcards.FlashcardDialog
import pl.alretix.videopoint.reader.outline.OutlineFragment
import pl.alretix.videopoint.reader.search.SearchFragment
import pl.alretix.videopoint.reader.utils.extensions.throttleLatest
import pl.alretix.videopoint.reader.utils.hideSystemUi
import pl.alretix.videopoint.reader.utils.showSystemUi
import pl.alretix.videopoint.reader.tts.TtsViewModel
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.getAttrColorCompat
import pl.alretix.videopoint.utils.getColorCompat
import pl.alretix.videopoint.utils.getDimen
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.getPlural
import pl.alretix.videopoint.utils.getSystemBarInsetsCompat
import pl.alretix.videopoint.utils.getSystemServiceCompat
import pl.alretix.videopoint.utils.isNight
import pl.alretix.videopoint.utils.setGone
import pl.alretix.videopoint.utils.setInvisible
import pl.alretix.videopoint.utils.setSystemBarsBackgroundColor
import pl.alretix.videopoint.utils.setVisible
import pl.alretix.videopoint.utils.showToast
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

/**
 * Subclasses provide navigator, navigatorFragment and updatePagesLeft. navigatorFragment must be
 * assigned before window insets arrive, because updateSystemUiPadding reads it. As a
 * VisualNavigator.Listener the class gets taps, jumps and resource-load events from the navigator.
 */
@OptIn(ExperimentalTime::class)
@ExperimentalDecorator
@ExperimentalReadiumApi
abstract class BaseReaderFragment : ViewBindingFragment<FragmentReaderBinding>(), VisualNavigator.Listener {

    /**
     * Capabilities beyond Navigator are checked with safe casts (DecorableNavigator,
     * SelectableNavigator). edgeTapNavigation is the exception: it casts to VisualNavigator
     * without a check.
     */
    internal abstract val navigator: Navigator

    /**
     * The axis is saved only when enterTransition is a MaterialSharedAxis, so onCreate restores
     * transitions only in that case. Both theme flags are kept so they survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (enterTransition as? MaterialSharedAxis)?.also {
            outState.putInt(KEY_LAST_TRANSITION_AXIS, it.axis)
        }
        outState.putBoolean(KEY_READER_DARK_THEME, readerDarkTheme)
        outState.putBoolean(KEY_READER_THEME_CHANGED, readerThemeChanged)
    }

    /**
     * Scoped to the activity, so the publication, TTS controller, bookmarks and highlights outlive
     * this fragment and are shared with the activity.
     */
    val viewModel: ReaderViewModel by activityViewModels()
    /**
     * Set by SelectionActionModeCallback when the selection menu opens. Popup actions finish it to
     * close the system selection menu together with the popup.
     */
    internal var actionMode: ActionMode? = null
    /**
     * True after hideReaderUi and false after showReaderUi. setThemeBackground only acts while it
     * is true.
     */
    private var isImmersive = false
    internal val publication: Publication get() = viewModel.publication
    protected lateinit var navigatorFragment: Fragment
    /**
     * showHighlightPopup dismisses the previous popup before replacing this reference, so at most
     * one popup is open from here.
     */
    internal var popupWindow: PopupWindow? = null
    /**
     * Night mode as it was when the fragment was first created. onDestroy compares it with the
     * current mode to decide whether to reapply the app theme.
     */
    private var readerDarkTheme = false
    /**
     * Survives recreation through the saved state. While it is true, the end of the tutorial skips
     * the server bookmark fetch.
     */
    internal var readerThemeChanged = false
    /**
     * A platform engine kept apart from viewModel.tts and used only by readAloud. It is stopped
     * when the view model's speech starts, on onStop, and shut down in onDestroy.
     */
    protected lateinit var textToSpeech: TextToSpeech
    /**
     * The last system bar insets, Insets.NONE until the first dispatch. computePopupRect uses
     * them, and the first tap fixes their top value into edgeTapNavigation.
     */
    private var insets: Insets = Insets.NONE
    /**
     * Makes the first positioned jump always show the loader. After that the loader depends on
     * whether the position changed.
     */
    private var firstTime = true

    internal val inputMethodManager: InputMethodManager by lifecycleObject(::resolveInputMethodManager)
    internal val settings: Settings by lifecycleObject(SettingsFactory)

    /**
     * A named function object from a binding to Settings built on that binding's context, handed
     * to lifecycleObject.
     */
    private object SettingsFactory : (FragmentReaderBinding) -> Settings {
        override fun invoke(binding: FragmentReaderBinding): Settings =
            Settings(binding.getContext())
    }

    /**
     * Lazy, so the same instance is added in setupHighlights and removed in onDestroyBinding.
     */
    private val decorationListener by lazy { DecorationListener() }

    /**
     * The selection rect the popup position was last computed for. popupRect is recomputed only
     * when a different rect arrives, so reopening over the same selection reuses the old position.
     */
    private var currentSelectionRect: RectF = RectF()
    /**
     * Reused and changed in place by computePopupRect, then read by showHighlightPopup for the
     * screen coordinates.
     */
    private val popupRect = RectF()

    /**
     * Created once on first access. When its action mode starts, it records the mode and opens the
     * highlight popup over the selection.
     */
    val customSelectionActionModeCallback: ActionMode.Callback by lazy { SelectionActionModeCallback() }

    /**
     * Built on the first tap. The insets.top value is captured then, so later inset changes do not
     * reach it.
     */
    private val edgeTapNavigation: EdgeTapNavigation by lazy {
        EdgeTapNavigation(navigator as VisualNavigator, insets.top.toFloat())
    }

    @ExperimentalReadiumApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The axis defaults to -1 when absent, so only a saved axis re-creates the shared-axis
        // transitions.
        if (savedInstanceState != null) {
            val lastTransitionAxis: Int =
                savedInstanceState.getInt(KEY_LAST_TRANSITION_AXIS, -1)
            if (lastTransitionAxis > -1) {
                initAxisTransitions(lastTransitionAxis)
            }
        }
        // Without saved state, or without the key, the current night mode becomes the reference
        // that onDestroy compares against.
        readerDarkTheme = savedInstanceState?.getBoolean(KEY_READER_DARK_THEME, requireContext().isNight()) ?: requireContext().isNight()
        readerThemeChanged = savedInstanceState?.getBoolean(KEY_READER_THEME_CHANGED, false) ?: false

        // The outline puts a Locator under its class name. TIRAMISU and later use the typed
        // getParcelable, and older versions cast. A missing or wrong value is ignored. Otherwise
        // the outline is popped off the back stack before the navigator moves.
        parentFragmentManager.setFragmentResultListener(OutlineFragment.REQUEST_KEY, this) { _, result ->
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.getParcelable(OutlineFragment::class.java.name, Locator::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.getParcelable(OutlineFragment::class.java.name) as? Locator
            }
            parcelable?.let { locator ->
                parentFragmentManager.popBackStack()
                navigator.go(locator, animated = true)
            }
        }

        // Same handling for the search screen: pop the search fragment, then go to the chosen
        // result with animation.
        parentFragmentManager.setFragmentResultListener(SearchFragment.REQUEST_KEY, this) { _, result ->
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.getParcelable(SearchFragment::class.java.name, Locator::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.getParcelable(SearchFragment::class.java.name) as? Locator
            }
            parcelable?.let { locator ->
                parentFragmentManager.popBackStack()
                navigator.go(locator, animated = true)
            }
        }

        // Events from the view model on this fragment's lifecycle. Bookmark events swap the
        // toolbar icon and toast, and page-turn events move the navigator.
        viewModel.fragmentChannel.receive(this) { event ->
            when (event) {
                ReaderViewModel.FragmentEvent.BookmarkDeleted -> {
                    requireBinding().toolbar.menu.findItem(R.id.action_bookmark).apply {
                        setIcon(requireContext().getDrawableCompat(R.drawable.ic_bookmark_border))
                    }
                    requireContext().showToast(R.string.bookmark_deleted)
                }

                ReaderViewModel.FragmentEvent.BookmarkAdded -> {
                    requireBinding().toolbar.menu.findItem(R.id.action_bookmark).apply {
                        setIcon(requireContext().getDrawableCompat(R.drawable.ic_bookmark))
                    }
                    requireContext().showToast(R.string.bookmark_added)
                }

                ReaderViewModel.FragmentEvent.GoBackward -> {
                    // Page turns do not happen while speech plays. Without TTS (a PDF) nothing
                    // plays, so the page turns.
                    if (viewModel.tts?.state?.value?.isPlaying != true) {
                        navigator.goBackward(animated = true)
                    }
                }

                // Same rule as GoBackward: skipped while the view model's speech is playing, and
                // always applied when there is no TTS.
                ReaderViewModel.FragmentEvent.GoForward -> {
                    if (viewModel.tts?.state?.value?.isPlaying != true) {
                        navigator.goForward(animated = true)
                    }
                }
            }
        }

        // TextToSpeech init.
        textToSpeech = TextToSpeech(requireContext()) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The engine keeps the device default locale. Missing data or an unsupported
                // language only produces a warning, and the engine stays in place for readAloud to
                // try.
                val result = textToSpeech.setLanguage(Locale.getDefault())
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    requireContext().showToast(R.string.tts_error_device_language_not_supported)
                }
            } else {
                // Any status other than SUCCESS is reported, and textToSpeech stays assigned, so
                // later speak calls still go to it.
                requireContext().showToast(R.string.tts_error_initialization)
            }
        }
    }

    @ExperimentalReadiumApi
    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentReaderBinding {
        // Inflated without a parent, and the base class decides where the root goes.
        return FragmentReaderBinding.inflate(inflater)
    }

    @ExperimentalReadiumApi
    override fun onBindingCreated(
        binding: FragmentReaderBinding,
        savedInstanceState: Bundle?
    ) {
        super.onBindingCreated(binding, savedInstanceState)
        // A closing activity gets no observers, so the locator, bookmark and decoration flows are
        // not collected for a screen about to go away.
        if (!requireActivity().isFinishing) {
            setupObservers()
        }

        // The insets are returned unconsumed after the padding update, so child views still
        // receive them.
        binding.root.setOnApplyWindowInsetsListener { _, windowInsets ->
            updateSystemUiPadding(windowInsets)
            windowInsets
        }

        binding.toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        binding.ttsPrevious.setOnClickListener {
            viewModel.tts?.previous()
        }

        binding.ttsPlayPause.setOnClickListener {
            viewModel.tts?.pauseOrResume()
        }

        // Stopping hides the controls and makes the overlay let touches through again. The
        // playing-state collector below is what shows them.
        binding.ttsStop.setOnClickListener {
            binding.overlay.isClickable = false
            binding.ttsControls.visibility = View.GONE
            viewModel.tts?.stop()
        }

        binding.ttsNext.setOnClickListener {
            viewModel.tts?.next()
        }

        // whenStarted suspends the collection while the view lifecycle is below STARTED. The
        // collector only ever shows the controls, and hiding them is left to the stop button.
        viewLifecycleOwner.lifecycleScope.launch {
            whenStarted {
                // Bring the TTS controls back while speech is playing.
                viewModel.tts?.state?.collect { state ->
                    if (state.isPlaying) {
                        binding.overlay.isClickable = true
                        binding.ttsControls.isVisible = true
                    }
                }
            }
        }

        // A recreated fragment starts immersive, while a fresh one starts with its bars shown.
        if (savedInstanceState != null) {
            hideReaderUi()
        } else {
            showReaderUi()
        }
    }

    @ExperimentalReadiumApi
    private fun setupObservers() {
        // The slider is set up before the locator below moves it; after a while the tutorial or
        // the server's position follows.
        viewLifecycleOwner.lifecycleScope.launch {
            setUpPageSlider(requireBinding())
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Locator: page labels, slider and bookmark icon, and the position saved.
            navigator.currentLocator
                .onEach { locator ->
                    updateReaderProgress(locator)
                }
                .launchIn(this)

            // Any change to the bookmark list re-checks the icon against the navigator's current
            // locator.
            viewModel.bookmarkLocations
                .onEach { locations ->
                    updateBookmarkIcon(locations)
                }
                .launchIn(this)

            // Highlights, search underlines and TTS following are wired only for EPUB, so a PDF
            // gets progress and bookmark updates alone.
            if (publication.conformsTo(Publication.Profile.EPUB)) {
                setupHighlights(this)
                setupSearch(this)
                setupTts(this)
            }
        }
    }

    /**
     * Does nothing if the navigator cannot decorate. Each emission of highlightDecorations
     * replaces the whole "highlights" group, and taps on those decorations reach
     * decorationListener.
     */
    private suspend fun setupHighlights(scope: CoroutineScope) {
        val navigator = navigator as? DecorableNavigator
            ?: return
        navigator.addDecorationListener("highlights", decorationListener)
        viewModel.highlightDecorations
            .onEach { decorations -> applyHighlightDecorations(navigator, decorations) }
            .launchIn(scope)
    }

    /**
     * Each search locator becomes an underline whose id is its index, so the third result gets id
     * "2". Each new list replaces the "search" group, and an empty list clears it.
     */
    private suspend fun setupSearch(scope: CoroutineScope) {
        val navigator = navigator as? DecorableNavigator ?: return

        val tint = requireContext().getColorCompat(R.color.selector_reader)

        viewModel.searchLocators
            .map { locators ->
                locators.mapIndexed { index, locator ->
                    Decoration(
                        id = index.toString(),
                        locator = locator,
                        style = Decoration.Style.Underline(tint = tint)
                    )
                }
            }
            .onEach { decorations -> applySearchDecorations(navigator, decorations) }
            .launchIn(scope)
    }

    /**
     * Does nothing when the view model has no TTS controller. Each collector below runs in the
     * scope passed in, so all of them stop with the view lifecycle.
     */
    private suspend fun setupTts(scope: CoroutineScope) {
        val tts = viewModel.tts
            ?: return

        // Errors become long toasts with the error's user message. Missing voice data asks the
        // user to install a voice.
        tts.events.onEach { event ->
            when (event) {
                is TtsViewModel.Event.OnError -> {
                    requireContext().showToast(
                        event.error.getUserMessage(requireContext()),
                        Toast.LENGTH_LONG
                    )
                }

                is TtsViewModel.Event.OnMissingVoiceData -> {
                    confirmAndInstallTtsVoice(event.language)
                }
            }
        }.launchIn(scope)

        // Follows the spoken word range without animation. throttleLatest at 500 ms limits this to
        // about two jumps a second while still delivering the newest range.
        tts.state
            .map { it.playingWordRange }
            .filterNotNull()
            .throttleLatest(500.milliseconds)
            .onEach { locator ->
                navigator.go(locator, animated = false)
            }
            .launchIn(scope)

        // Also follows the whole utterance, at most once a second, so pages keep turning even when
        // no word range is emitted.
        tts.state
            .map { it.playingUtterance }
            .filterNotNull()
            .throttleLatest(1.seconds)
            .onEach { locator ->
                navigator.go(locator, animated = false)
            }
            .launchIn(scope)

        // distinctUntilChanged reacts only to play/pause transitions. When speech starts, the
        // platform engine is silenced so two voices never overlap, and the button icon shows pause
        // or play.
        tts.state
            .map { it.isPlaying }
            .distinctUntilChanged()
            .onEach { isPlaying ->
                if (isPlaying) {
                    textToSpeech.stop()
                }
                requireBinding().ttsPlayPause.setIcon(
                    requireContext().getDrawableCompat(
                        if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                    )
                )
            }
            .launchIn(scope)

        (navigator as? DecorableNavigator)?.let { navigator ->
            val tint = requireContext().getColorCompat(R.color.selector_reader)
            // At most one decoration, with id "tts", lives in the "tts" group. A null utterance
            // applies an empty list, which removes the highlight.
            tts.state
                .map { it.playingUtterance }
                .distinctUntilChanged()
                .onEach { locator ->
                    val decoration = locator?.let {
                        Decoration(
                            id = "tts",
                            locator = it,
                            style = Decoration.Style.Highlight(tint = tint)
                        )
                    }
                    navigator.applyDecorations(listOfNotNull(decoration), "tts")
                }
                .launchIn(scope)
        }
    }

    /**
     * Does nothing without a TTS controller. The message names the language in the device's
     * display form. OK asks the controller to install a voice, and Cancel just cancels the dialog.
     */
    private fun confirmAndInstallTtsVoice(language: Language) {
        val tts = viewModel.tts ?: return
        MaterialAlertDialogBuilder(requireContext(), R.style.Theme_VDP_Dialog_Background)
            .setMessage(
                getString(
                    R.string.tts_error_language_support_incomplete,
                    language.locale.displayLanguage
                )
            )
            .setPositiveButton(getString(R.string.ok)) { di: DialogInterface, _: Int ->
                tts.requestInstallVoice(requireContext())
                di.dismiss()
            }
            .setNegativeButton(
                getString(R.string.cancel)
            ) { di: DialogInterface, _: Int -> di.cancel() }
            .show()
    }

    /**
     * Both engines are stopped whenever the fragment leaves the foreground, so speech never
     * continues behind another screen.
     */
    @ExperimentalReadiumApi
    override fun onStop() {
        super.onStop()
        textToSpeech.stop()
        viewModel.tts?.stop()
    }

    /**
     * Removes the listener registered in setupHighlights and drops the toolbar menu listener
     * before the binding goes away.
     */
    @ExperimentalReadiumApi
    override fun onDestroyBinding(binding: FragmentReaderBinding) {
        (navigator as? DecorableNavigator)?.removeDecorationListener(decorationListener)
        binding.toolbar.setOnMenuItemClickListener(null)
        super.onDestroyBinding(binding)
    }

    @ExperimentalReadiumApi
    override fun onDestroy() {
        if (readerDarkTheme != requireContext().isNight())
            Functions.setAppTheme(requireContext())
        textToSpeech.shutdown()
        super.onDestroy()
    }

    private fun initAxisTransitions(transitionAxis: Int) {
        // Only X and Z are accepted, and any other axis throws. Enter and exit move forward, while
        // return and reenter move backward.
        check(transitionAxis == MaterialSharedAxis.X || transitionAxis == MaterialSharedAxis.Z)
        enterTransition = MaterialSharedAxis(transitionAxis, true)
        returnTransition = MaterialSharedAxis(transitionAxis, false)
        exitTransition = MaterialSharedAxis(transitionAxis, true)
        reenterTransition = MaterialSharedAxis(transitionAxis, false)
    }

    /*
     * Navigator.Listener
     */
    @ExperimentalReadiumApi
    override fun onJumpToLocator(locator: Locator) {
        // Only positioned locators affect the loader. The first jump always shows it. Later ones
        // show it only when the position changes and speech is not playing, so a jump from page 12
        // to page 12, or TTS following the text, does not flash it.
        locator.locations.position?.let { newPosition ->
            if (firstTime) {
                requireBinding().loader.isVisible = true
                firstTime = false
            } else {
                val oldPosition = navigator.currentLocator.value.locations.position
                val isTtsPlaying = viewModel.tts?.state?.value?.isPlaying ?: false
                requireBinding().loader.isVisible =
                    (oldPosition == null || oldPosition != newPosition) && !isTtsPlaying
            }
        }
    }

    @ExperimentalReadiumApi
    override fun onResourceLoaded() {
        // Also hidden in updateReaderProgress, so whichever comes first removes the loader.
        requireBinding().loader.isVisible = false
    }

    /**
     * A null highlightId means a fresh selection. The id is published as the active highlight, and
     * dismissing the popup clears it again.
     */
    internal fun showHighlightPopup(selectionRect: RectF, highlightId: Int? = null): Job {
        return viewLifecycleOwner.lifecycleScope.launch {
            popupWindow?.dismiss()
            viewModel.activeHighlightId.value = highlightId
            val popupView = ViewActionModeBinding.inflate(layoutInflater)
            // Measured unconstrained to get its natural size, which computePopupRect needs before
            // it can place the popup.
            popupView.root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            if (currentSelectionRect != selectionRect) {
                currentSelectionRect = selectionRect
                computePopupRect(currentSelectionRect, popupView.root)
            }
            popupWindow = PopupWindow(
                popupView.root,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Clipping is off so the popup can sit at the computed screen coordinates, and it
                // is focusable so it takes input focus from the reader.
                isClippingEnabled = false
                isFocusable = true
                setOnDismissListener {
                    viewModel.activeHighlightId.value = null
                }
            }
            // The text comes from the stored highlight when one is given, otherwise from the live
            // selection, trimmed in both cases. It stays null if neither has text.
            val highlight = highlightId?.let { viewModel.highlightById(it) }
            (navigator as? SelectableNavigator)?.let { navigator ->
                val selection = if (highlight != null) {
                    highlight.locatorText?.highlight?.trim()
                } else (navigator.currentSelection())?.locator?.text?.highlight?.trim()

                popupView.tintRadioGroup.run {
                    // The tint matching the stored highlight is checked before the listener is
                    // attached, so the initial check does not trigger an update. An id missing
                    // from the map falls back to a random tint.
                    viewModel.highlightTints.forEach { (tintId, tintColor) ->
                        if (highlight?.tint == tintColor)
                            check(tintId)
                    }
                    setOnCheckedChangeListener { _, id ->
                        val tint = viewModel.highlightTints[id] ?: viewModel.highlightTints.values.random()
                        selectHighlightTint(
                            highlightId = highlight?.id,
                            tint = tint,
                            description = highlight?.description,
                            syncId = highlight?.syncId
                        )
                    }
                }

                // The icon shows whether the highlight already has a note. With no highlight, the
                // description is null, which counts as empty.
                popupView.addEditNote.apply {
                    setIcon(
                        requireContext().getDrawableCompat(
                            if (highlight?.description.isNullOrEmpty()) R.drawable.ic_note_add else R.drawable.ic_note
                        )
                    )
                    setOnClickListener {
                        popupWindow?.dismiss()
                        showAnnotationPopup(highlight)
                    }
                }

                popupView.copyToClipboard.run {
                    // Texts over 200 characters hide the copy button. A null selection leaves its
                    // visibility as it was. Copying clears the selection and closes both the popup
                    // and the action mode.
                    selection?.let { text -> isVisible = text.length <= 200 }
                    setOnClickListener {
                        val clipboard = requireContext().getSystemServiceCompat(ClipboardManager::class)
                        val clip = ClipData.newPlainText(getString(R.string.app_name), selection)
                        clipboard.setPrimaryClip(clip)
                        requireContext().showToast(R.string.copied_to_clipboard)
                        navigator.clearSelection()
                        popupWindow?.dismiss()
                        actionMode?.finish()
                    }
                }

                popupView.translate.setOnClickListener {
                    // setPackage targets the translation app's package. If that app is missing,
                    // ActivityNotFoundException switches to a browser translation page with the
                    // text URL-encoded.
                    try {
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "text/plain"
                            setPackage("com.google.android.apps.translate")
                            putExtra(Intent.EXTRA_TEXT, selection)
                        }
                        startActivity(sendIntent)
                    } catch (e: ActivityNotFoundException) {
                        val dictionaryIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://translate.google.com/?sl=auto&text=${Uri.encode(selection)}")
                        )
                        startActivity(dictionaryIntent)
                        e.printStackTrace()
                    }
                    navigator.clearSelection()
                    popupWindow?.dismiss()
                    actionMode?.finish()
                }

                popupView.overflow.setOnClickListener { view ->
                    PopupMenu(
                        requireContext(),
                        view,
                        Gravity.BOTTOM,
                    ).apply {
                        inflate(R.menu.menu_epub_selection)
                        // The same 200-character limit hides both search items. Every choice,
                        // handled or not, then clears the selection and closes the popup and the
                        // action mode, and returns true.
                        selection?.let { text ->
                            menu.findItem(R.id.action_search_text)?.isVisible = text.length <= 200
                            menu.findItem(R.id.action_search_web)?.isVisible = text.length <= 200
                        }
                        setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                R.id.action_add_flashcard -> {
                                    selection?.let { text ->
                                        FlashcardDialog.newInstance(selectedText = text).show(
                                            childFragmentManager,
                                            FlashcardDialog.TAG
                                        )
                                    }
                                }
                                R.id.action_read_aloud -> {
                                    selection?.let { text -> readAloud(text) }
                                }
                                R.id.action_search_text -> {
                                    // Search is opened through the activity channel with the
                                    // trimmed text, so the activity shows the search screen.
                                    viewModel.activityChannel.send(
                                        ReaderViewModel.Event.OpenSearchRequested(selection?.trim())
                                    )
                                }
                                R.id.action_search_web -> {
                                    val dictionaryIntent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.google.com/search?q=${Uri.encode(selection?.trim())}")
                                    )
                                    startActivity(dictionaryIntent)
                                }
                            }
                            navigator.clearSelection()
                            popupWindow?.dismiss()
                            actionMode?.finish()
                            true
                        }
                        // setForceShowIcon exists only from API 29, so older devices show the menu
                        // without icons.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            setForceShowIcon(true)
                        show()
                    }
                }

                // Delete is shown only for an existing highlight, which is the case when its id
                // and sync id are taken.
                popupView.delete.apply {
                    isVisible = highlight != null
                    setOnClickListener {
                        viewModel.deleteReaderBookmark(highlight?.id!!, highlight.syncId!!)
                        popupWindow?.dismiss()
                        actionMode?.finish()
                    }
                }
            }
            // Placed at popupRect's top-left in screen coordinates. NO_GRAVITY means those are
            // absolute offsets.
            popupWindow?.showAtLocation(
                popupView.root,
                Gravity.NO_GRAVITY,
                popupRect.left.toInt(),
                popupRect.top.toInt()
            )
        }
    }

    /**
     * Updates an existing highlight. Otherwise it creates one from the current selection;
     * with no selection, nothing is added. The selection is cleared either way.
     */
    private fun selectHighlightTint(highlightId: Int? = null, @ColorInt tint: Int, description: String?, syncId: Int?): Job {
        return viewLifecycleOwner.lifecycleScope.launch {
            // An existing highlight is updated, a missing description kept as empty. Otherwise a
            // new one is made from the current selection.
            if (highlightId != null && syncId != null) {
                viewModel.updateHighlight(highlightId, tint, description ?: "", syncId)
            } else {
                (navigator as? SelectableNavigator)?.let { navigator ->
                    navigator.currentSelection()?.let { selection ->
                        viewModel.addHighlight(selection.locator, tint, description)
                    }
                    navigator.clearSelection()
                }
            }
            // Runs on both paths, so the popup and the selection menu always close after a tint is
            // picked.
            popupWindow?.dismiss()
            actionMode?.finish()
        }
    }

    /**
     * Separate group names keep the sets apart: replacing "highlights" leaves "search" and "tts"
     * untouched.
     */
    private suspend fun applyHighlightDecorations(
        navigator: DecorableNavigator,
        highlights: List<Decoration>
    ) {
        navigator.applyDecorations(highlights, "highlights")
    }

    private suspend fun applySearchDecorations(
        navigator: DecorableNavigator,
        searchHighlights: List<Decoration>
    ) {
        navigator.applyDecorations(searchHighlights, "search")
    }

    /**
     * Hides the loader first. With a position, page labels read position over the positions count
     * (for example 12 of 340), pages left come from the subclass, the bookmark icon is synced and
     * the slider moves. Progress is saved on every call, with or without a position.
     */
    private suspend fun updateReaderProgress(locator: Locator) {
        with(requireBinding()) {
            loader.setGone()

            locator.locations.position?.let { currentPosition ->
                val publicationTotalPositions = publication.positions()

                val positionsCount = publicationTotalPositions.size

                val positionText = getString(R.string.ebook_page, currentPosition, positionsCount)
                footerPageNumber.text = positionText
                pageNumber.text = positionText
                pagesLeft.text = requireContext().getPlural(
                    R.plurals.pages_left_in_chapter, updatePagesLeft(currentPosition)
                )

                // The whole Locations value is compared, so the page counts as bookmarked only if
                // a saved bookmark has exactly equal locations.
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

                pageSlider.value = currentPosition.toFloat()
            }
        }

        // Reader type, locator JSON and total progression, separated by semicolons
        val progressLocator =
            viewModel.readerType + ";" + locator.toJSON() + ";reading_progress:;" + locator.locations.totalProgression
        viewModel.apply {
            // Called for every locator emission, so the saved progress tracks each page change.
            saveBookmark(progressLocator)
        }
    }

    private suspend fun updateBookmarkIcon(bookmarkLocations: List<Locator.Locations>) {
        // Same comparison as in updateReaderProgress, against the navigator's current locator,
        // because the bookmark list can change without a page turn.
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

    /**
     * Starts showAnnotationPopupCoroutine in the view lifecycle scope, so it is cancelled with the
     * view.
     */
    private fun showAnnotationPopup(highlight: ReaderBookmark? = null): Job {
        return viewLifecycleOwner.lifecycleScope.launch {
            showAnnotationPopupCoroutine(highlight)
        }
    }

    /**
     * Places the popup in popupRect around the selection. The usable area is the screen minus the
     * side insets, the toolbar with its separator and top inset, and the footer with its separator
     * and bottom inset.
     */
    private fun computePopupRect(rect: RectF, popupView: View) {
        val displayBounds = RectF(
            insets.left.toFloat(),
            requireBinding().run { toolbar.height + toolbarSeparator.height + insets.top }.toFloat(),
            (resources.displayMetrics.widthPixels - insets.right).toFloat(),
            (resources.displayMetrics.heightPixels - requireBinding().run { footer.height + footerSeparator.height } - insets.bottom).toFloat(),
        )
        // The test rect is put at the area's top-left with the popup's measured size, so
        // contains() checks whether the popup fits in the space at all, by width and by height.
        val spaceAbove = RectF(displayBounds).apply { bottom = rect.top }
        val spaceBelow = RectF(displayBounds).apply { top = rect.bottom }
        val popupRect = popupRect.apply {
            left = displayBounds.left
            top = spaceAbove.top
            right = displayBounds.left + popupView.measuredWidth
            bottom = spaceAbove.top + popupView.measuredHeight
        }
        // Centres horizontally on the selection: with rect.left 300, a width of 100 and a popup
        // width of 400, offsetX = 300 - 150 = 150.
        val offsetX = rect.left - (popupView.measuredWidth - rect.width()) / 2F
        val offsetY: Float
        // Above is preferred, with the popup's bottom on the selection top: for a selection top of
        // 600 and a popup height of 120, offsetY = 480. Below is tried next, and if neither fits,
        // the popup is centred on the selection vertically.
        if (spaceAbove.contains(popupRect)) {
            offsetY = spaceAbove.bottom - popupRect.height()
        } else {
            popupRect.top = spaceBelow.top
            popupRect.bottom = spaceBelow.top + popupView.measuredHeight
            offsetY = if (spaceBelow.contains(popupRect)) {
                spaceBelow.top + popupRect.height()
            } else {
                rect.top - (popupView.measuredHeight - rect.height()) / 2F
            }
        }
        popupRect.offsetTo(offsetX, offsetY)
        // Horizontal clamp: a popup running off the left is shifted so its left edge is 0, and one
        // running off the right is moved left by the overflow.
        if (popupRect.left < displayBounds.left) {
            popupRect.right += 0 - popupRect.left
            popupRect.left = 0F
        }
        if (popupRect.right > displayBounds.right) {
            val offset = popupRect.right - displayBounds.right
            popupRect.left -= offset
            popupRect.right -= offset
        }
    }

    private fun updateSystemUiPadding(insets: WindowInsets) {
        // Acts only while the navigator fragment is visible. The stored insets are still used by
        // popup placement.
        if (navigatorFragment.isVisible) {
            this.insets = insets.getSystemBarInsetsCompat()

            requireBinding().run {
                // From P onward, display cutout safe insets become container margins (0 without a
                // cutout), and page labels fall back to the bar insets or their current margins.
                // Before P, the container leaves room for the page labels at the bottom and the
                // labels are padded by the side insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val cutout = insets.displayCutout
                        (fragmentReaderContainer.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                            /* left = */
                            cutout?.safeInsetLeft ?: 0,
                            /* top = */
                            cutout?.safeInsetTop ?: 0,
                            /* right = */
                            cutout?.safeInsetRight ?: 0,
                            /* bottom = */
                            cutout?.safeInsetBottom ?: 0
                        )
                        (pageLabels.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                            /* left = */
                            cutout?.safeInsetLeft ?: this@BaseReaderFragment.insets.left,
                            /* top = */
                            cutout?.safeInsetTop ?: pageLabels.marginTop,
                            /* right = */
                            cutout?.safeInsetRight ?: this@BaseReaderFragment.insets.right,
                            /* bottom = */
                            cutout?.safeInsetBottom ?: pageLabels.marginBottom
                        )
                    } else {
                        (fragmentReaderContainer.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                            /* left = */
                            fragmentReaderContainer.marginLeft,
                            /* top = */
                            fragmentReaderContainer.marginTop,
                            /* right = */
                            fragmentReaderContainer.marginRight,
                            /* bottom = */
                            pageLabels.height
                        )
                        pageLabels.updatePadding(
                            left = this@BaseReaderFragment.insets.left,
                            right = this@BaseReaderFragment.insets.right,
                        )
                    }

                // The overlay is padded by all bar insets, so the TTS controls and tutorial views
                // on it stay clear of the system bars.
                overlay.updatePadding(
                    left = this@BaseReaderFragment.insets.left,
                    top = this@BaseReaderFragment.insets.top,
                    right = this@BaseReaderFragment.insets.right,
                    bottom = this@BaseReaderFragment.insets.bottom
                )
            }
        }
    }

    override fun onTap(point: PointF): Boolean {
        // Edge taps are tried first to turn pages. Any other tap toggles the bars, based on
        // whether the toolbar is visible. The tap always counts as handled.
        if (!edgeTapNavigation.onTap(point, requireView()))
            if (requireBinding().toolbar.isVisible) hideReaderUi() else showReaderUi()
        return true
    }

    /*
     * System UI
     */

    private fun showReaderUi() {
        // Shows the system bars, toolbar and footer. Page labels become invisible but keep their
        // layout space. The container, window and system bars take colorSurfaceVariant.
        isImmersive = false

        requireBinding().run {
            requireActivity().showSystemUi()
            toolbar.setVisible()
            toolbarSeparator.setVisible()
            footer.setVisible()
            footerSeparator.setVisible()
            pageLabels.setInvisible()

            val color = requireContext().getAttrColorCompat(R.attr.colorSurfaceVariant)
            fragmentReaderContainer.setBackgroundColor(color)
            requireActivity().window.apply {
                setBackgroundDrawable(ColorDrawable(color))
                setSystemBarsBackgroundColor(color)
            }
        }
    }

    protected fun hideReaderUi() {
        // Hides the system bars and the toolbar and footer (gone, so the content takes their
        // space), shows the page labels, and lets setThemeBackground colour the background.
        isImmersive = true

        requireBinding().run {
            requireActivity().hideSystemUi()
            toolbar.setGone()
            toolbarSeparator.setGone()
            footer.setGone()
            footerSeparator.setGone()
            pageLabels.setVisible()
        }

        setThemeBackground()
    }

    protected fun setThemeBackground() {
        // Does nothing while the bars are shown, so they keep the surface colour. EPUB maps no
        // theme or light to white, sepia to sepia and dark to black, and PDF is black only when
        // pdfTheme is true.
        if (isImmersive) {
            val color = if (publication.conformsTo(Publication.Profile.EPUB))
                when (viewModel.settings?.epubTheme?.value) {
                    null, Theme.LIGHT -> requireContext().getColorCompat(android.R.color.white)
                    Theme.SEPIA -> requireContext().getColorCompat(R.color.sepia)
                    Theme.DARK -> requireContext().getColorCompat(android.R.color.black)
                }
            else if (viewModel.settings?.pdfTheme?.value == true) requireContext().getColorCompat(android.R.color.black)
            else requireContext().getColorCompat(android.R.color.white)
            requireBinding().fragmentReaderContainer.setBackgroundColor(color)
            requireActivity().window.apply {
                setBackgroundDrawable(ColorDrawable(color))
                setSystemBarsBackgroundColor(color)
            }
        }
    }

    /*
     * Text To Speech
     */

    /**
     * Start reading selected text.
     */
    protected fun readAloud(text: String) {
        // QUEUE_FLUSH drops anything already queued on this engine, so a new selection replaces
        // earlier speech.
        val ttsCode = textToSpeech.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            null,
            null
        )

        when (ttsCode) {
            TextToSpeech.LANG_NOT_SUPPORTED -> requireContext().showToast(getString(R.string.tts_error_device_language_not_supported))

            TextToSpeech.ERROR              -> requireContext().showToast(getString(R.string.tts_error_other))

            // For PDFs, the TTS toolbar item is relabelled to its stop title.
            TextToSpeech.LANG_AVAILABLE     -> {
                if (publication.conformsTo(Publication.Profile.PDF))
                    requireBinding().toolbar.menu.findItem(R.id.action_tts)?.setTitle(R.string.tts_stop)
            }
        }
    }

    /**
     * Returns how many pages remain in the current chapter for a given position. The result feeds
     * the pages_left_in_chapter plural.
     */
    protected abstract suspend fun updatePagesLeft(position: Int): Int

    internal suspend fun askToGo(state: String) {
        // The state string must start with "epub" or "pdf" matching the publication, or it is
        // ignored. Any parse or index failure inside runCatching is swallowed and no dialog
        // appears.
        if ((publication.conformsTo(Publication.Profile.EPUB) && state.startsWith("epub")) ||
            (publication.conformsTo(Publication.Profile.PDF) && state.startsWith("pdf"))) {
            runCatching {
                val txt = state.removePrefix("epub").removePrefix("pdf")
                val locator =
                    if (txt.contains("totalProgression")) {
                        val sp = HtmlCompat.fromHtml(txt, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        Locator.fromJSON(JSONObject(sp.toString()))
                    } else {
                        val indexAndFraction = txt.split(":")
                        if (publication.conformsTo(Publication.Profile.EPUB))
                            // For EPUB, the index picks a reading-order resource and the fraction
                            // scales its positions: "3:0.5" with 40 positions in resource 3 gives
                            // entry 20. A fraction of 1.0 rounds to the list size, which throws
                            // and is swallowed.
                            publication.positionsByReadingOrder()[indexAndFraction[0].toInt()].let { positions ->
                                positions[(indexAndFraction[1].toDouble() * positions.size).roundToInt()]
                            }
                        else if (publication.conformsTo(Publication.Profile.PDF)) publication.positions()[indexAndFraction[0].toInt()]
                        else null
                    }
                locator?.let {
                    val currentPageNumber =
                        navigator.currentLocator.value.locations.position
                    val newPageNumber = it.locations.position
                    // The offer is made only when the server's position is strictly ahead: current
                    // 12 and server 30 shows the dialog, while server 10 shows nothing. Yes
                    // dismisses the dialog and jumps with animation.
                    if ((currentPageNumber != null) && (newPageNumber != null) && currentPageNumber < newPageNumber)
                        MaterialAlertDialogBuilder(requireContext())
                            .setMessage(
                                getString(
                                    R.string.ebook_server_bookmark,
                                    currentPageNumber, newPageNumber, newPageNumber
                                )
                            )
                            .setNegativeButton(getString(R.string.no), null)
                            .setPositiveButton(getString(R.string.yes)) { di, _ ->
                                di.dismiss(); navigator.go(it, true,)
                            }
                            .create()
                            .show()
                }
            }
        }
    }

    /**
     * Builds a spotlight tour over the overlay. Targets, in order: the reading area twice, the
     * footer page number, the reading area again (EPUB only), the toolbar and the outline button.
     */
    internal fun prepareTutorial() {
        val targets = mutableListOf<Target>()

        val binding = requireBinding()
        val cornerRadius = requireContext().getDimen(R.dimen.corners_06)

        var builder: Target.Builder

        val first = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        // The reading area is the container's width and the height between the two separators,
        // anchored at its centre. RoundedRectangle takes height before width.
        val widthHeight = binding.fragmentReaderContainer.width.toFloat() to binding.footerSeparator.y - binding.toolbarSeparator.y
        builder = Target.Builder()
            .setAnchor(
                binding.fragmentReaderContainer.width / 2F,
                binding.toolbarSeparator.y + (binding.footerSeparator.y - binding.toolbarSeparator.y) / 2F
            )
            .setShape(RoundedRectangle(widthHeight.second, widthHeight.first, cornerRadius, ))
            .setOverlay(first)
        targets.add(builder.build())

        val second = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        val widthHeight1 = binding.fragmentReaderContainer.width.toFloat() to binding.footerSeparator.y - binding.toolbarSeparator.y
        builder = Target.Builder()
            .setAnchor(
                binding.fragmentReaderContainer.width / 2F,
                binding.toolbarSeparator.y + (binding.footerSeparator.y - binding.toolbarSeparator.y) / 2F
            )
            .setShape(RoundedRectangle(widthHeight1.second, widthHeight1.first, cornerRadius, ))
            .setOverlay(second)
        targets.add(builder.build())

        val third = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        builder = Target.Builder()
            .setAnchor(binding.footerPageNumber)
            .setShape(Circle(100F))
            .setOverlay(third)
        targets.add(builder.build())

        val fourth = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        // The fourth view is inflated and wired on any format, but it joins the tour only for EPUB
        // books.
        if (publication.conformsTo(Publication.Profile.EPUB)) {
            val widthHeight2 = binding.fragmentReaderContainer.width.toFloat() to binding.footerSeparator.y - binding.toolbarSeparator.y
            builder = Target.Builder()
                .setAnchor(
                    binding.fragmentReaderContainer.width / 2F,
                    binding.toolbarSeparator.y + (binding.footerSeparator.y - binding.toolbarSeparator.y) / 2F
                )
                .setShape(RoundedRectangle(widthHeight2.second, widthHeight2.first, cornerRadius, ))
                .setOverlay(fourth)
            targets.add(builder.build())
        }

        val fifth = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        builder = Target.Builder()
            .setAnchor(binding.toolbar)
            .setShape(RoundedRectangle(binding.toolbar.height.toFloat(),  binding.toolbar.width.toFloat(), cornerRadius, ))
            .setOverlay(fifth)
        targets.add(builder.build())

        val sixth = layoutInflater.inflate(R.layout.tutorial_target, FrameLayout(requireContext()))
        builder = Target.Builder()
            .setAnchor(binding.actionOutline)
            .setShape(Circle(100F))
            .setOverlay(sixth)
        targets.add(builder.build())

        val spotlight = Spotlight.Builder(requireActivity())
            .setTargets(targets)
            .setAnimation(DecelerateInterpolator(2F))
            .setBackgroundColorRes(R.color.tutorial_background)
            .setContainer(binding.overlay)
            .setDuration(1000L)
            .setOnSpotlightListener(object : OnSpotlightListener {
                // The bars are shown when the tour starts, so the toolbar, footer and outline
                // targets are on screen.
                override fun onStarted() {
                    showReaderUi()
                }

                override fun onEnded() {
                    // The server bookmark is fetched only the first time the tutorial completes,
                    // and only when the theme did not change. The flag is read before it is set to
                    // true, so later tours skip the fetch.
                    if (!settings.readerTutorial && !readerThemeChanged)
                        Functions.syncBookmark(requireContext(), "get", viewModel.troya) { bookmarkState ->
                            onTutorialSpotlightEnded(bookmarkState)
                        }
                    settings.readerTutorial = true
                }
            })
            .build()

        // close_target goes to the next target. On the fifth view it ends the tour instead.
        val closeTarget = View.OnClickListener { spotlight.next() }
        val closeSpotlight = View.OnClickListener { spotlight.finish() }

        first.findViewById<View>(R.id.close_target).setOnClickListener(closeTarget)
        second.findViewById<View>(R.id.close_target).setOnClickListener(closeTarget)
        third.findViewById<View>(R.id.close_target).setOnClickListener(closeTarget)
        fourth.findViewById<View>(R.id.close_target).setOnClickListener(closeTarget)
        fifth.findViewById<View>(R.id.close_target).setOnClickListener(closeSpotlight)

        first.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_reader_welcome_info)
        second.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_reader_bars)
        third.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_reader_pages)
        fourth.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_reader_text_selection)
        fifth.findViewById<TextView>(R.id.tutorial_message).text =
            getString(
                if (publication.conformsTo(Publication.Profile.EPUB)) R.string.tutorial_reader_toolbar_epub
                else R.string.tutorial_reader_toolbar_pdf
            )
        sixth.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_reader_outline)

        // close_spotlight on any view ends the whole tour at once.
        first.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
        second.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
        third.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
        fourth.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
        fifth.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
        sixth.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)

        spotlight.start()
    }

    /*
     * Highlights
     */

    inner class DecorationListener : DecorableNavigator.Listener {
        /**
         * Only decorations whose "id" extra is a positive Int are handled. The popup opens at the
         * decoration's rect when there is one. A valid id returns true even without a rect, and
         * anything else returns false.
         */
        @ExperimentalReadiumApi
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            return (event.decoration.extras["id"] as? Int)?.takeIf { it > 0 }?.let { id ->
                event.rect?.let {
                    showHighlightPopup(
                        it,
                        id,
                    )
                }
                true
            } ?: false
        }
    }

    /**
     * Records the action mode and opens the popup over the current selection's rect. The lookup
     * runs in a coroutine because currentSelection suspends.
     */
    private inner class SelectionActionModeCallback : BaseActionModeCallback() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            viewLifecycleOwner.lifecycleScope.launch {
                (navigator as? SelectableNavigator)?.currentSelection()?.rect?.let { rect ->
                    showHighlightPopup(rect)
                }
            }
            // Returning true lets the action mode start.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Closing the selection menu also closes the popup.
            popupWindow?.dismiss()
        }
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    companion object {
        private const val KEY_LAST_TRANSITION_AXIS =
            "pl.alretix.videopoint.key.LAST_TRANSITION_AXIS"
        private const val KEY_READER_DARK_THEME =
            "pl.alretix.videopoint.key.READER_DARK_THEME"
        private const val KEY_READER_THEME_CHANGED =
            "pl.alretix.videopoint.key.READER_THEME_CHANGED"
    }
}
