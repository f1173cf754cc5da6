// Part of the stand-in for the Readium Kotlin toolkit's navigators (org.readium.r2.navigator): the
// moving part shared by the EPUB and PDF navigator fragments, which step through the
// publication's positions. No renderer is rebuilt; each fragment shows one position at a time.
package org.readium.r2.navigator

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

abstract class PositionsNavigatorFragment internal constructor(
    final override val publication: Publication,
    initialLocator: Locator?,
    private val navigatorListener: Navigator.Listener?
) : Fragment(), VisualNavigator {

    /** All positions of the publication, in reading order. */
    internal val positions: List<Locator> = publication.positionList.flatten()

    /** The index of the current position in [positions]. */
    internal var index: Int = initialLocator?.let { resolve(it) } ?: 0
        private set

    private val _currentLocator = MutableStateFlow(
        positions.getOrNull(index) ?: Locator(
            href = publication.readingOrder.firstOrNull()?.href ?: "",
            type = publication.readingOrder.firstOrNull()?.type ?: ""
        )
    )

    override val currentLocator: StateFlow<Locator> get() = _currentLocator

    /** Shows the position at [index]. Called only while the view exists. */
    internal abstract fun render()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated navigator (such as after a theme change) goes on where the last one was.
        @Suppress("DEPRECATION")
        savedInstanceState?.getParcelable<Locator>(KEY_LOCATOR)?.let { resolve(it) }?.let { target ->
            index = target
            _currentLocator.value = positions[target]
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_LOCATOR, currentLocator.value)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
        view.post { if (this.view != null) navigatorListener?.onResourceLoaded() }
    }

    override fun go(locator: Locator, animated: Boolean, completion: () -> Unit): Boolean {
        val target = resolve(locator) ?: return false
        navigatorListener?.onJumpToLocator(locator)
        moveTo(target)
        completion()
        return true
    }

    override fun go(link: Link, animated: Boolean, completion: () -> Unit): Boolean =
        publication.locatorFromLink(link)?.let { go(it, animated, completion) } ?: false

    override fun goForward(animated: Boolean, completion: () -> Unit): Boolean {
        if (index + 1 >= positions.size) return false
        moveTo(index + 1)
        completion()
        return true
    }

    override fun goBackward(animated: Boolean, completion: () -> Unit): Boolean {
        if (index <= 0 || positions.isEmpty()) return false
        moveTo(index - 1)
        completion()
        return true
    }

    private fun moveTo(target: Int) {
        index = target
        _currentLocator.value = positions[target]
        if (view != null) show()
    }

    private fun show() {
        render()
        navigatorListener?.onResourceLoaded()
    }

    /**
     * The index in [positions] of [locator]: by its resource and progression, position or
     * fragment ("page=N" or an element id); null when it is not in the publication.
     */
    private fun resolve(locator: Locator): Int? {
        if (positions.isEmpty()) return null
        val locations = locator.locations
        val resource = publication.readingOrderIndex(locator.href)
            ?: return locations.position?.let { (it - 1).coerceIn(positions.indices) }
        val first = publication.positionList.take(resource).sumOf { it.size }
        val count = publication.positionList[resource].size
        val page = if (publication.pdfDocument != null) {
            locations.position?.let { it - 1 }
                ?: locations.fragments.firstNotNullOfOrNull { it.substringAfter("page=", "").toIntOrNull() }?.let { it - 1 }
                ?: locations.progression?.let { (it * count).toInt() }
        } else {
            locations.progression?.let { publication.pageOfProgression(resource, it) }
                ?: locations.position?.let { it - 1 - first }?.takeIf { it in 0 until count }
                ?: locations.fragments.firstOrNull { !it.contains('=') }
                    ?.let { publication.idProgression(resource, it) }
                    ?.let { publication.pageOfProgression(resource, it) }
        }
        return first + (page ?: 0).coerceIn(0, count - 1)
    }

    /** The reading order index and the page in it of the current position. */
    internal fun currentResourceAndPage(): Pair<Int, Int> {
        var rest = index
        publication.positionList.forEachIndexed { resource, list ->
            if (rest < list.size) return resource to rest
            rest -= list.size
        }
        return 0 to 0
    }

    internal companion object {
        private const val KEY_LOCATOR = "org.readium.r2.navigator.LOCATOR"

        /** A factory that builds [fragmentClass] with [create], and other fragments as usual. */
        fun fragmentFactory(fragmentClass: Class<out Fragment>, create: () -> Fragment): FragmentFactory =
            object : FragmentFactory() {
                override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                    if (className == fragmentClass.name) create() else super.instantiate(classLoader, className)
            }
    }
}
