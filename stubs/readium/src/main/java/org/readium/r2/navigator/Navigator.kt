// Stand-in for the Readium Kotlin toolkit's navigator interfaces (org.readium.r2.navigator:
// Navigator, VisualNavigator, SelectableNavigator, DecorableNavigator, Decoration), written from
// this project's call sites.
package org.readium.r2.navigator

import android.graphics.PointF
import android.graphics.RectF
import androidx.annotation.ColorInt
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** Marks the decoration members, whose shape may still change; using them only warns. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalDecorator

/** Moves through a publication. */
interface Navigator {

    val publication: Publication

    /** Where the navigator is now: one of the publication's positions. */
    val currentLocator: StateFlow<Locator>

    /** Goes to [locator]; false when it is not in the publication. */
    fun go(locator: Locator, animated: Boolean = false, completion: () -> Unit = {}): Boolean

    /** Goes to the resource (and fragment) of [link]. */
    fun go(link: Link, animated: Boolean = false, completion: () -> Unit = {}): Boolean

    /** To the next position; false at the end. */
    fun goForward(animated: Boolean = false, completion: () -> Unit = {}): Boolean

    /** To the previous position; false at the start. */
    fun goBackward(animated: Boolean = false, completion: () -> Unit = {}): Boolean

    interface Listener {
        /** Called when the navigator is asked to jump to [locator], before it moves. */
        fun onJumpToLocator(locator: Locator) {}

        /** Called once the current position is shown. */
        fun onResourceLoaded() {}
    }
}

/** A navigator shown on screen. */
interface VisualNavigator : Navigator {

    interface Listener : Navigator.Listener {
        /** A tap at [point] (in the navigator view) that no decoration took; true if handled. */
        fun onTap(point: PointF): Boolean = false
    }
}

/** A navigator whose text can be selected. */
interface SelectableNavigator : Navigator {

    /** The selected text, or null. */
    suspend fun currentSelection(): Selection?

    fun clearSelection()
}

/** A text selection: its [locator] (with the selected text) and its [rect] on screen. */
data class Selection(
    val locator: Locator,
    val rect: RectF?
)

/** A navigator that draws decorations (highlights, underlines) over the publication. */
interface DecorableNavigator : Navigator {

    /** Replaces the decorations of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    /** [listener] is told when a decoration of [group] is tapped. */
    fun addDecorationListener(group: String, listener: Listener)

    fun removeDecorationListener(listener: Listener)

    interface Listener {
        /** True when the tap was handled. */
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    data class OnActivatedEvent(
        val decoration: Decoration,
        val group: String,
        val rect: RectF?,
        val point: PointF?
    )
}

/** A decoration of the text at [locator]. */
data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = mapOf()
) {
    interface Style {
        data class Highlight(@ColorInt override val tint: Int, override val isActive: Boolean = false) : Style, Tinted, Activable
        data class Underline(@ColorInt override val tint: Int, override val isActive: Boolean = false) : Style, Tinted, Activable
    }

    interface Tinted {
        @get:ColorInt
        val tint: Int
    }

    interface Activable {
        val isActive: Boolean
    }
}
