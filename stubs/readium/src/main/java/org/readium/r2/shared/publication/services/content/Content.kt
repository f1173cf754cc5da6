// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.services.content
// (the publication's text content, for text to speech), written for this project's reader.
package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** The text content of a publication, from a starting point, as paragraphs split into sentences. */
@ExperimentalReadiumApi
interface Content {

    fun iterator(): Iterator

    /** Walks the elements in both directions. */
    interface Iterator {
        suspend fun hasPrevious(): Boolean
        suspend fun previous(): Element
        suspend fun hasNext(): Boolean
        suspend fun next(): Element
    }

    interface Element {
        val locator: Locator
    }

    interface TextualElement : Element {
        val text: String?
    }

    /** A paragraph: its [segments] are its sentences, each with its own locator. */
    data class TextElement(
        override val locator: Locator,
        val segments: List<Segment>
    ) : TextualElement {
        override val text: String get() = segments.joinToString("") { it.text }

        data class Segment(val locator: Locator, val text: String)
    }
}

/**
 * The text content of an EPUB publication from [start] (its resource and progression), or from
 * the beginning; null for a publication without text.
 */
@ExperimentalReadiumApi
fun Publication.content(start: Locator? = null): Content? {
    val texts = texts ?: return null
    return object : Content {
        override fun iterator(): Content.Iterator = TextContentIterator(this@content, texts, start)
    }
}

@ExperimentalReadiumApi
private class TextContentIterator(
    private val publication: Publication,
    texts: List<String>,
    start: Locator?
) : Content.Iterator {

    private class Paragraph(val resource: Int, val start: Int, val text: String)

    private val paragraphs: List<Paragraph> = texts.flatMapIndexed { resource, text ->
        var offset = 0
        text.split('\n').map { line -> Paragraph(resource, offset, line).also { offset += line.length + 1 } }
            .filter { it.text.isNotBlank() }
    }

    /** The index of the next element that [next] returns. */
    private var cursor: Int = start?.let { locator ->
        val resource = publication.readingOrderIndex(locator.href) ?: return@let 0
        val offset = ((locator.locations.progression ?: 0.0) * publication.textLength(resource)).toInt()
        paragraphs.indexOfFirst { it.resource > resource || (it.resource == resource && it.start + it.text.length > offset) }
            .takeIf { it >= 0 } ?: paragraphs.size
    } ?: 0

    override suspend fun hasPrevious(): Boolean = cursor > 1
    override suspend fun previous(): Content.Element {
        if (!hasPrevious()) throw NoSuchElementException()
        cursor--
        return element(paragraphs[cursor - 1])
    }

    override suspend fun hasNext(): Boolean = cursor < paragraphs.size
    override suspend fun next(): Content.Element {
        if (!hasNext()) throw NoSuchElementException()
        return element(paragraphs[cursor++])
    }

    private fun element(paragraph: Paragraph): Content.TextElement {
        val sentences = Regex("[^.!?\u2026]+[.!?\u2026]*\\s*").findAll(paragraph.text).map { it.range }.toList()
            .ifEmpty { listOf(paragraph.text.indices) }
        return Content.TextElement(
            locator = locator(paragraph, paragraph.text.indices),
            segments = sentences.map { range -> Content.TextElement.Segment(locator(paragraph, range), paragraph.text.substring(range)) }
        )
    }

    private fun locator(paragraph: Paragraph, range: IntRange): Locator {
        val link = publication.readingOrder[paragraph.resource]
        val length = publication.textLength(paragraph.resource).coerceAtLeast(1)
        val offset = paragraph.start + range.first
        val page = publication.pageOfOffset(paragraph.resource, offset)
        val position = publication.positionList.getOrNull(paragraph.resource)?.getOrNull(page)?.locations
        return Locator(
            href = link.href,
            type = link.type ?: "text/html",
            title = link.title,
            locations = Locator.Locations(
                progression = offset.toDouble() / length,
                position = position?.position,
                totalProgression = position?.totalProgression
            ),
            text = Locator.Text(highlight = paragraph.text.substring(range))
        )
    }
}
