package pl.alretix.videopoint.reader

import org.readium.r2.navigator.Decoration
import pl.alretix.videopoint.db.entities.ReaderBookmark

internal typealias HighlightDecorations =
    suspend (highlights: List<ReaderBookmark>, highlightID: Int?) -> List<Decoration>

/**
 * Each bookmark may yield several decorations, which are concatenated in the order of highlights.
 */
internal fun HighlightDecorations(
    viewModel: ReaderViewModel
): HighlightDecorations {
    return { highlights, highlightID ->
        // The bookmark whose id equals highlightID is decorated as the active one
        highlights.flatMap {
            with(viewModel) { it.toDecorations(it.id == highlightID) }
        }
    }
}
