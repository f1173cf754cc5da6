// Stand-in for the Readium Kotlin toolkit's org.readium.r2.navigator.epub.EpubNavigatorFragment and
// EpubNavigatorFactory (written from this project's call sites). It shows the plain text of the
// current position in a selectable TextView: no pagination engine, CSS or JavaScript.
package org.readium.r2.navigator.epub

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentFactory
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.PositionsNavigatorFragment
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** Builds the EPUB navigator fragment and its preferences editor for [publication]. */
class EpubNavigatorFactory(
    private val publication: Publication,
    private val configuration: EpubNavigatorFragment.Configuration = EpubNavigatorFragment.Configuration()
) {
    /** A factory that builds [EpubNavigatorFragment] with these arguments. */
    fun createFragmentFactory(
        initialLocator: Locator? = null,
        initialPreferences: EpubPreferences = EpubPreferences(),
        listener: EpubNavigatorFragment.Listener? = null,
        paginationListener: EpubNavigatorFragment.PaginationListener? = null,
        configuration: EpubNavigatorFragment.Configuration = this.configuration
    ): FragmentFactory = PositionsNavigatorFragment.fragmentFactory(EpubNavigatorFragment::class.java) {
        EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener, paginationListener, configuration)
    }

    fun createPreferencesEditor(currentPreferences: EpubPreferences): EpubPreferencesEditor =
        EpubPreferencesEditor(currentPreferences)
}

/**
 * Shows the text of the current position (an equal slice of its resource's text) and moves
 * position by position. Text can be selected (the configured action mode callback runs), and
 * decorations are drawn as spans; a tap on one is reported to the listeners of its group, other
 * taps to [Listener.onTap].
 */
class EpubNavigatorFragment internal constructor(
    publication: Publication,
    initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    private val listener: Listener?,
    private val paginationListener: PaginationListener?,
    private val configuration: Configuration
) : PositionsNavigatorFragment(publication, initialLocator, listener),
    VisualNavigator, SelectableNavigator, DecorableNavigator, Configurable<EpubSettings, EpubPreferences> {

    interface Listener : VisualNavigator.Listener

    interface PaginationListener {
        /** The current position is page [pageIndex] (from 0) of [totalPages] of its resource. */
        fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {}
    }

    /** How the navigator is set up. */
    data class Configuration(
        /** Runs when text is selected. */
        var selectionActionModeCallback: ActionMode.Callback? = null,
        /** Font families shown with a font file from the app's assets, by asset path. */
        val fontFamilyAssets: MutableMap<FontFamily, String> = mutableMapOf()
    ) {
        /** Shows [fontFamily] with the font file at [assetPath] in the app's assets. */
        fun addFontFamilyDeclaration(fontFamily: FontFamily, assetPath: String) {
            // Here a family maps to a single asset file, loaded with Typeface.createFromAsset each
            // time the settings are applied. Readium's addFontFamilyDeclaration instead takes a
            // builder of font faces and their sources.
            fontFamilyAssets[fontFamily] = assetPath
        }

        companion object {
            operator fun invoke(build: Configuration.() -> Unit): Configuration = Configuration().apply(build)
        }
    }

    private val _settings = MutableStateFlow(EpubSettings.of(initialPreferences))
    override val settings: StateFlow<EpubSettings> get() = _settings

    private var scrollView: ScrollView? = null
    private var textView: TextView? = null

    /** Where the shown text starts in its resource's text. */
    private var pageStart = 0
    private var renderedIndex = -1

    private val decorations = mutableMapOf<String, List<Decoration>>()
    private val decorationListeners = mutableMapOf<String, MutableList<DecorableNavigator.Listener>>()

    private class ShownDecoration(val decoration: Decoration, val group: String, val range: IntRange)
    private var shownDecorations = listOf<ShownDecoration>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val text = TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextIsSelectable(true)
            customSelectionActionModeCallback = configuration.selectionActionModeCallback
        }
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onTap(e)
                return false
            }
        })
        text.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }
        textView = text
        return ScrollView(context).apply {
            isFillViewport = true
            addView(text)
            scrollView = this
        }
    }

    override fun onDestroyView() {
        renderedIndex = -1
        textView = null
        scrollView = null
        super.onDestroyView()
    }

    override fun submitPreferences(preferences: EpubPreferences) {
        _settings.value = EpubSettings.of(preferences)
        textView?.let { applySettings(it, _settings.value) }
    }

    override fun render() {
        val view = textView ?: return
        val (resource, page) = currentResourceAndPage()
        val text = publication.texts?.getOrNull(resource).orEmpty()
        val range = if (text.isEmpty()) 0 until 0 else publication.pageRange(resource, page)
        pageStart = range.first
        val shown = mutableListOf<ShownDecoration>()
        for ((group, list) in decorations) {
            for (decoration in list) {
                val found = rangeOf(decoration, resource, text) ?: continue
                val start = maxOf(found.first, range.first)
                val end = minOf(found.last + 1, range.last + 1)
                if (start < end) shown += ShownDecoration(decoration, group, (start - pageStart) until (end - pageStart))
            }
        }
        shownDecorations = shown
        val spannable = SpannableString(text.substring(range.first, range.last + 1))
        for (item in shown) {
            val style = item.decoration.style
            val tint = (style as? Decoration.Tinted)?.tint ?: Color.YELLOW
            val active = (style as? Decoration.Activable)?.isActive == true
            val start = item.range.first
            val end = item.range.last + 1
            if (style is Decoration.Style.Underline) {
                spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(BackgroundColorSpan(withAlpha(tint, 0x33)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                spannable.setSpan(BackgroundColorSpan(withAlpha(tint, if (active) 0xAA else 0x66)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (active) spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        view.setText(spannable, TextView.BufferType.SPANNABLE)
        applySettings(view, _settings.value)
        if (renderedIndex != index) scrollView?.scrollTo(0, 0)
        renderedIndex = index
        // This runs on every render, including the redraw in applyDecorations and the one after a
        // view is recreated, so the same page can be reported again. Readium reports it when the
        // shown page changes.
        paginationListener?.onPageChanged(page, publication.pageCount(resource), currentLocator.value)
    }

    /** Where the text of [decoration] is in the resource [resource]: the match nearest its progression. */
    private fun rangeOf(decoration: Decoration, resource: Int, text: String): IntRange? {
        if (publication.readingOrderIndex(decoration.locator.href) != resource) return null
        // Only the highlight text and the progression place a decoration. The locator's before and
        // after text and any CSS selector go unused, whereas Readium anchors decorations in the
        // web view with that context too. Text not found in the resource is not drawn.
        val highlight = decoration.locator.text.highlight?.takeIf { it.isNotEmpty() } ?: return null
        val expected = ((decoration.locator.locations.progression ?: 0.0) * text.length).roundToInt()
        var best = -1
        var at = text.indexOf(highlight)
        while (at >= 0) {
            if (best < 0 || abs(at - expected) < abs(best - expected)) best = at
            at = text.indexOf(highlight, at + 1)
        }
        return if (best < 0) null else best until best + highlight.length
    }

    private fun applySettings(view: TextView, settings: EpubSettings) {
        val density = view.resources.displayMetrics.density
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * settings.fontSize.toFloat())
        view.typeface = typeface(settings.fontFamily)
        view.setLineSpacing(0f, settings.lineHeight.toFloat())
        val horizontal = (16 * density * settings.pageMargins).roundToInt()
        val vertical = (16 * density).roundToInt()
        view.setPadding(horizontal, vertical, horizontal, vertical)
        view.gravity = when (settings.textAlign) {
            TextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            TextAlign.RIGHT, TextAlign.END -> Gravity.END
            else -> Gravity.START
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.justificationMode =
                if (settings.textAlign == TextAlign.JUSTIFY) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE
        }
        val (background, foreground) = when (settings.theme) {
            Theme.LIGHT -> Color.WHITE to Color.BLACK
            Theme.DARK -> Color.BLACK to Color.rgb(0xFE, 0xFE, 0xFE)
            Theme.SEPIA -> Color.rgb(0xFA, 0xF4, 0xE8) to Color.rgb(0x12, 0x12, 0x12)
        }
        scrollView?.setBackgroundColor(background)
        view.setBackgroundColor(background)
        view.setTextColor(foreground)
    }

    private fun typeface(fontFamily: FontFamily?): Typeface {
        if (fontFamily == null) return Typeface.DEFAULT
        return when (fontFamily) {
            FontFamily.SERIF -> Typeface.SERIF
            FontFamily.SANS_SERIF -> Typeface.SANS_SERIF
            FontFamily.MONOSPACE -> Typeface.MONOSPACE
            else -> configuration.fontFamilyAssets[fontFamily]
                ?.let { path -> runCatching { Typeface.createFromAsset(requireContext().assets, path) }.getOrNull() }
                ?: Typeface.create(fontFamily.name, Typeface.NORMAL)
        }
    }

    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)

    /*
     * Taps
     */

    private fun onTap(event: MotionEvent) {
        val view = textView ?: return
        val offset = view.getOffsetForPosition(event.x, event.y)
        shownDecorations.filter { offset in it.range }.forEach { item ->
            val activated = DecorableNavigator.OnActivatedEvent(
                decoration = item.decoration,
                group = item.group,
                rect = rectOf(item.range.first, item.range.last + 1),
                point = PointF(event.rawX, event.rawY)
            )
            if (decorationListeners[item.group].orEmpty().toList().any { it.onDecorationActivated(activated) }) return
        }
        val origin = IntArray(2).also { (scrollView ?: view).getLocationOnScreen(it) }
        listener?.onTap(PointF(event.rawX - origin[0], event.rawY - origin[1]))
    }

    /** The screen rectangle of the shown text from [start] to [end]. */
    private fun rectOf(start: Int, end: Int): RectF {
        val view = textView ?: return RectF()
        val origin = IntArray(2).also { view.getLocationOnScreen(it) }
        val layout = view.layout
            ?: return RectF(origin[0].toFloat(), origin[1].toFloat(), (origin[0] + view.width).toFloat(), (origin[1] + view.height).toFloat())
        val firstLine = layout.getLineForOffset(start)
        val lastLine = layout.getLineForOffset(end)
        val left = if (firstLine == lastLine) layout.getPrimaryHorizontal(start) else 0f
        val right = if (firstLine == lastLine) layout.getPrimaryHorizontal(end) else layout.width.toFloat()
        val x = (origin[0] + view.totalPaddingLeft).toFloat()
        val y = (origin[1] + view.totalPaddingTop).toFloat()
        return RectF(x + left, y + layout.getLineTop(firstLine), x + right, y + layout.getLineBottom(lastLine))
    }

    /** The start of the text shown now (where reading aloud begins). */
    suspend fun firstVisibleElementLocator(): Locator? {
        // The result is the current locator with the progression of the shown slice's start.
        // Readium's version finds the first element visible in its web view and gives a locator
        // with that element's CSS selector.
        val (resource, _) = currentResourceAndPage()
        val length = publication.textLength(resource)
        if (length == 0) return currentLocator.value
        return currentLocator.value.let { it.copy(locations = it.locations.copy(progression = pageStart.toDouble() / length)) }
    }

    /*
     * SelectableNavigator
     */

    override suspend fun currentSelection(): Selection? {
        val view = textView ?: return null
        val start = minOf(view.selectionStart, view.selectionEnd)
        val end = maxOf(view.selectionStart, view.selectionEnd)
        if (start < 0 || start == end) return null
        val (resource, _) = currentResourceAndPage()
        val text = publication.texts?.getOrNull(resource) ?: return null
        val from = pageStart + start
        val to = (pageStart + end).coerceAtMost(text.length)
        if (from >= to) return null
        val locator = currentLocator.value.let { current ->
            current.copy(
                locations = current.locations.copy(progression = from.toDouble() / text.length),
                text = Locator.Text(
                    before = text.substring((from - CONTEXT).coerceAtLeast(0), from),
                    highlight = text.substring(from, to),
                    after = text.substring(to, (to + CONTEXT).coerceAtMost(text.length))
                )
            )
        }
        return Selection(locator, rectOf(start, end))
    }

    override fun clearSelection() {
        (textView?.text as? Spannable)?.let { android.text.Selection.removeSelection(it) }
    }

    /*
     * DecorableNavigator
     */

    override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
        this.decorations[group] = decorations
        val view = textView ?: return
        // Redrawing keeps a selection on the page.
        val start = view.selectionStart
        val end = view.selectionEnd
        render()
        if (start in 0..view.text.length && end in 0..view.text.length && start != end) {
            (view.text as? Spannable)?.let { android.text.Selection.setSelection(it, start, end) }
        }
    }

    override fun addDecorationListener(group: String, listener: DecorableNavigator.Listener) {
        decorationListeners.getOrPut(group) { mutableListOf() }.add(listener)
    }

    override fun removeDecorationListener(listener: DecorableNavigator.Listener) {
        decorationListeners.values.forEach { it.remove(listener) }
    }

    private companion object {
        const val CONTEXT = 50
    }
}
