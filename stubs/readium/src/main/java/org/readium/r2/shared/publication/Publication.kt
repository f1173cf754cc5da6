// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.Publication, Manifest
// and Metadata (written from this project's call sites).
package org.readium.r2.shared.publication

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import org.readium.r2.shared.UserException
import org.readium.r2.shared.fetcher.EmptyFetcher
import org.readium.r2.shared.fetcher.Fetcher
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.util.pdf.PdfDocument

/** What a publication is made of. */
data class Manifest(
    val metadata: Metadata = Metadata(),
    val readingOrder: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    val conformsTo: Set<Publication.Profile> = emptySet()
)

data class Metadata(
    val identifier: String? = null,
    val title: String = "",
    val languages: List<String> = emptyList()
)

/**
 * An opened publication. [Publication] (manifest only) is an empty one; the streamer opens EPUB
 * and PDF files into full ones, with their resources, text and positions.
 */
class Publication internal constructor(
    val manifest: Manifest,
    private val fetcher: Fetcher,
    /** EPUB: the plain text of each reading order item (empty for non-HTML items). */
    internal val texts: List<String>?,
    /** Reads a resource by href at once; used to place an element id of an EPUB resource. */
    internal val readEntry: ((String) -> ByteArray?)?,
    /** PDF: the document, for its pages. */
    internal val pdfDocument: PdfDocument?
) {
    constructor(manifest: Manifest) : this(manifest, EmptyFetcher, null, null, null)

    /** A publication profile, which [conformsTo] checks. */
    data class Profile(val uri: String) {
        companion object {
            val EPUB = Profile("https://readium.org/webpub-manifest/profiles/epub")
            val PDF = Profile("https://readium.org/webpub-manifest/profiles/pdf")
        }
    }

    /** Why a publication could not be opened. */
    sealed class OpeningException(message: String, cause: Throwable? = null) : UserException(message, cause) {
        class NotFound(path: String) : OpeningException("The file could not be found: $path")
        class UnsupportedFormat(what: String) : OpeningException("This file is not a supported publication: $what")
        class ParsingFailed(what: String, cause: Throwable? = null) :
            OpeningException("The publication is damaged and could not be opened: $what", cause)
        class Forbidden(cause: Throwable? = null) : OpeningException("The publication is protected and could not be opened", cause)
    }

    val metadata: Metadata get() = manifest.metadata
    val readingOrder: List<Link> get() = manifest.readingOrder
    val tableOfContents: List<Link> get() = manifest.tableOfContents

    fun conformsTo(profile: Profile): Boolean = profile in manifest.conformsTo

    /** The resource of [link]. */
    fun get(link: Link): Resource = fetcher.get(link)

    fun close() {
        fetcher.close()
        pdfDocument?.close()
    }

    /**
     * The location of [link] in the reading order, or null when its resource is not there. A
     * fragment is kept; an EPUB element id also gives the progression of that element.
     */
    fun locatorFromLink(link: Link): Locator? {
        val href = link.href.substringBefore('#')
        val fragment = link.href.substringAfter('#', "").takeIf { it.isNotEmpty() }
        val index = readingOrderIndex(href) ?: return null
        val resource = readingOrder[index]
        val progression = when {
            fragment == null -> 0.0
            texts != null && !fragment.contains('=') -> idProgression(index, fragment)
            else -> null
        }
        return Locator(
            href = resource.href,
            type = resource.type ?: link.type ?: "",
            title = link.title ?: resource.title,
            locations = Locator.Locations(fragments = listOfNotNull(fragment), progression = progression)
        )
    }

    /*
     * Positions: an EPUB resource has one position per [CHARS_PER_POSITION] characters of its
     * text (at least one), a PDF one per page.
     */

    internal val positionList: List<List<Locator>> by lazy { computePositions() }

    internal fun readingOrderIndex(href: String): Int? {
        val bare = href.substringBefore('#')
        return readingOrder.indexOfFirst { it.href == bare }.takeIf { it >= 0 }
            ?: readingOrder.indexOfFirst { it.href.removePrefix("/") == bare.removePrefix("/") }.takeIf { it >= 0 }
    }

    internal fun textLength(index: Int): Int = texts?.getOrNull(index)?.length ?: 0

    /** The number of positions of the EPUB resource [index]. */
    internal fun pageCount(index: Int): Int = max(1, ceil(textLength(index) / CHARS_PER_POSITION.toDouble()).toInt())

    /** The text range of page [page] of the EPUB resource [index]: equal slices of its text. */
    internal fun pageRange(index: Int, page: Int): IntRange {
        val length = textLength(index).toLong()
        val count = pageCount(index).toLong()
        val start = (page * length + count - 1) / count
        val end = ((page + 1) * length + count - 1) / count
        return start.toInt() until end.toInt()
    }

    /** The page of the EPUB resource [index] that holds the character at [offset]. */
    internal fun pageOfOffset(index: Int, offset: Int): Int {
        val length = textLength(index)
        if (length == 0) return 0
        return (offset.coerceIn(0, length - 1).toLong() * pageCount(index) / length).toInt()
    }

    internal fun pageOfProgression(index: Int, progression: Double): Int =
        pageOfOffset(index, (progression * textLength(index)).roundToInt())

    internal fun idProgression(index: Int, id: String): Double? {
        val bytes = readEntry?.invoke(readingOrder[index].href) ?: return null
        val offset = HtmlText.offsetOfId(String(bytes, Charsets.UTF_8), id) ?: return null
        val length = textLength(index)
        return if (length == 0) 0.0 else offset.coerceAtMost(length).toDouble() / length
    }

    private fun computePositions(): List<List<Locator>> {
        pdfDocument?.let { document ->
            val link = readingOrder.firstOrNull() ?: return emptyList()
            val count = document.pageCount
            return listOf((1..count).map { page ->
                Locator(
                    href = link.href,
                    type = link.type ?: "application/pdf",
                    title = link.title,
                    locations = Locator.Locations(
                        fragments = listOf("page=$page"),
                        progression = (page - 1).toDouble() / count,
                        position = page,
                        totalProgression = (page - 1).toDouble() / count
                    )
                )
            })
        }
        if (texts == null) return emptyList()
        val total = readingOrder.indices.sumOf { pageCount(it) }
        var position = 0
        return readingOrder.mapIndexed { index, link ->
            val count = pageCount(index)
            (0 until count).map { page ->
                position++
                Locator(
                    href = link.href,
                    type = link.type ?: "text/html",
                    title = link.title,
                    locations = Locator.Locations(
                        progression = page.toDouble() / count,
                        position = position,
                        totalProgression = (position - 1).toDouble() / total
                    )
                )
            }
        }
    }

    companion object {
        internal const val CHARS_PER_POSITION = 1024
    }
}
