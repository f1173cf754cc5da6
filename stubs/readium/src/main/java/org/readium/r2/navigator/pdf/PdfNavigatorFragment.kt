// Stand-in for the Readium Kotlin toolkit's org.readium.r2.navigator.pdf (PdfNavigatorFactory,
// PdfNavigatorFragment, PdfEngineProvider), written from this project's call sites. The page is
// shown as its number and its text; no PDF renderer is rebuilt.
package org.readium.r2.navigator.pdf

import android.graphics.PointF
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.PositionsNavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** What a PDF engine gives the navigator: its settings, preferences editor and page colours. */
interface PdfEngineProvider<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>> {
    /**
     * Readium's provider also creates the document fragment that draws the pages, and this
     * interface has no such method. Here the navigator shows the page text itself, and pageColors
     * exists only in this stub.
     */
    fun computeSettings(preferences: P): S
    fun createPreferenceEditor(publication: Publication, initialPreferences: P): E
    fun createEmptyPreferences(): P

    /** The background and text colours of a page under [settings]. */
    fun pageColors(settings: S): Pair<Int, Int>
}

/** Builds the PDF navigator fragment and its preferences editor for [publication]. */
class PdfNavigatorFactory<S : Configurable.Settings, P : Configurable.Preferences<P>, E : PreferencesEditor<P>>(
    private val publication: Publication,
    private val pdfEngineProvider: PdfEngineProvider<S, P, E>
) {
    /** A factory that builds [PdfNavigatorFragment] with these arguments. */
    fun createFragmentFactory(
        initialLocator: Locator? = null,
        initialPreferences: P? = null,
        listener: PdfNavigatorFragment.Listener? = null
    ): FragmentFactory = PositionsNavigatorFragment.fragmentFactory(PdfNavigatorFragment::class.java) {
        PdfNavigatorFragment(
            publication, initialLocator, initialPreferences ?: pdfEngineProvider.createEmptyPreferences(),
            listener, pdfEngineProvider
        )
    }

    fun createPreferencesEditor(currentPreferences: P): E =
        pdfEngineProvider.createPreferenceEditor(publication, currentPreferences)
}

/** Shows the current page (its number and text) and moves page by page. */
class PdfNavigatorFragment<S : Configurable.Settings, P : Configurable.Preferences<P>> internal constructor(
    publication: Publication,
    initialLocator: Locator?,
    initialPreferences: P,
    private val listener: Listener?,
    private val engine: PdfEngineProvider<S, P, *>
) : PositionsNavigatorFragment(publication, initialLocator, listener), VisualNavigator, Configurable<S, P> {

    interface Listener : VisualNavigator.Listener {
        /** The page of [link] could not be loaded. */
        fun onResourceLoadFailed(link: Link, error: Resource.Exception) {}
    }

    private val _settings = MutableStateFlow(engine.computeSettings(initialPreferences))
    override val settings: StateFlow<S> get() = _settings

    private var scrollView: ScrollView? = null
    private var pageView: TextView? = null
    private var loading: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * context.resources.displayMetrics.density).roundToInt()
        val page = TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            isClickable = true
        }
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                listener?.onTap(PointF(e.x, e.y - (scrollView?.scrollY ?: 0)))
                return false
            }
        })
        page.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }
        pageView = page
        return ScrollView(context).apply {
            isFillViewport = true
            addView(page)
            scrollView = this
        }
    }

    override fun onDestroyView() {
        loading?.cancel()
        pageView = null
        scrollView = null
        super.onDestroyView()
    }

    override fun submitPreferences(preferences: P) {
        _settings.value = engine.computeSettings(preferences)
        pageView?.let { applySettings(it) }
    }

    override fun render() {
        val view = pageView ?: return
        applySettings(view)
        val pageIndex = index
        val count = positions.size
        val header = "${pageIndex + 1} / $count"
        view.text = header
        scrollView?.scrollTo(0, 0)
        val document = publication.pdfDocument ?: return
        loading?.cancel()
        loading = viewLifecycleOwner.lifecycleScope.launch {
            // The page number is the page; its text is shown when it can be extracted. Only a
            // lack of memory is reported as a load failure.
            val text = try {
                withContext(Dispatchers.IO) { document.pageText(pageIndex) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: OutOfMemoryError) {
                publication.readingOrder.firstOrNull()?.let { link ->
                    listener?.onResourceLoadFailed(link, Resource.Exception.OutOfMemory(e))
                }
                return@launch
            } catch (e: Throwable) {
                // Any other error leaves only the page number on screen and calls no listener. In
                // Readium, a failed resource load reaches onResourceLoadFailed.
                return@launch
            }
            pageView?.text = "$header\n\n${text.trim()}"
        }
    }

    private fun applySettings(view: TextView) {
        val (background, foreground) = engine.pageColors(_settings.value)
        scrollView?.setBackgroundColor(background)
        view.setBackgroundColor(background)
        view.setTextColor(foreground)
    }
}
