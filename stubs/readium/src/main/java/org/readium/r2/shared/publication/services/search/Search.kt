// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.services.search
// (written from this project's call sites).
package org.readium.r2.shared.publication.services.search

import org.readium.r2.shared.UserException
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.firstWithHref
import org.readium.r2.shared.util.Try

typealias SearchTry<S> = Try<S, SearchException>

/** Why a search failed. */
sealed class SearchException(message: String, cause: Throwable? = null) : UserException(message, cause) {
    object PublicationNotSearchable : SearchException("This publication cannot be searched")
    class BadQuery(query: String) : SearchException("Nothing to search for: \"$query\"")
    class Other(cause: Throwable) : SearchException(cause.message ?: "The search failed", cause)
}

/** Pages through the results of one search. */
interface SearchIterator {
    /** The number of results found so far. */
    val resultCount: Int?

    /** The results of the next resource that has any, or null once all were returned. */
    suspend fun next(): SearchTry<LocatorCollection?>

    suspend fun close() {}
}

/**
 * Searches the text of each reading order item for [query], ignoring case. Only EPUB
 * publications can be searched.
 */
suspend fun Publication.search(query: String): SearchTry<SearchIterator> {
    val texts = texts
    if (texts == null || !conformsTo(Publication.Profile.EPUB)) return Try.failure(SearchException.PublicationNotSearchable)
    if (query.isBlank()) return Try.failure(SearchException.BadQuery(query))
    return Try.success(TextSearchIterator(this, texts, query))
}

private class TextSearchIterator(
    private val publication: Publication,
    private val texts: List<String>,
    private val query: String
) : SearchIterator {

    private var index = 0
    override var resultCount: Int? = 0
        private set

    override suspend fun next(): SearchTry<LocatorCollection?> {
        try {
            val positions = publication.positionList
            while (index < texts.size) {
                val current = index++
                val text = texts[current]
                val link = publication.readingOrder[current]
                val title = publication.tableOfContents.firstWithHref(link.href)?.title ?: link.title
                val locators = mutableListOf<Locator>()
                // Matching here is a plain substring search that always ignores case and takes no
                // options. The library's search accepts an options argument, for example for case
                // or diacritic sensitivity and whole-word matching.
                var start = text.indexOf(query, ignoreCase = true)
                while (start >= 0) {
                    val end = start + query.length
                    val page = publication.pageOfOffset(current, start)
                    val position = positions.getOrNull(current)?.getOrNull(page)?.locations
                    locators += Locator(
                        href = link.href,
                        type = link.type ?: "text/html",
                        title = title,
                        locations = Locator.Locations(
                            progression = start.toDouble() / text.length,
                            position = position?.position,
                            totalProgression = position?.totalProgression
                        ),
                        text = Locator.Text(
                            before = text.substring((start - CONTEXT).coerceAtLeast(0), start),
                            highlight = text.substring(start, end),
                            after = text.substring(end, (end + CONTEXT).coerceAtMost(text.length))
                        )
                    )
                    start = text.indexOf(query, end, ignoreCase = true)
                }
                if (locators.isNotEmpty()) {
                    resultCount = (resultCount ?: 0) + locators.size
                    return Try.success(LocatorCollection(locators = locators))
                }
            }
            return Try.success(null)
        } catch (e: Exception) {
            return Try.failure(SearchException.Other(e))
        }
    }

    companion object {
        private const val CONTEXT = 50
    }
}
