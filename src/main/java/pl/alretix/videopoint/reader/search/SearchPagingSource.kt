/*
 * Feeds search results to Paging by pulling one batch per load from a Listener that keeps its own
 * position in the search. The key is always Unit, so load ignores params and depends on calls
 * arriving in order.
 */
package pl.alretix.videopoint.reader.search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.services.search.SearchException
import org.readium.r2.shared.util.Try

internal class SearchPagingSource(
    private val listener: Listener?
) : PagingSource<Unit, Locator>() {

    interface Listener {
        suspend fun next(): Try<LocatorCollection?, SearchException>
    }

    /**
     * Every page uses the same Unit key, and Paging accepts that repeated key only with this flag
     * set.
     */
    override val keyReuseSupported: Boolean = true

    override suspend fun load(params: LoadParams<Unit>): LoadResult<Unit, Locator> {
        if (listener == null)
            return LoadResult.Page(emptyList(), null, null)

        try {
            // getOrThrow rethrows a SearchException, and the catch turns it into LoadResult.Error.
            val collection = listener.next().getOrThrow()

            return LoadResult.Page(
                data = collection?.locators.orEmpty(),
                prevKey = null,
                // A null collection marks the end of the results
                nextKey = collection?.let { Unit }
            )
        } catch (e: Exception) {
            return LoadResult.Error(e)
        }
    }

    /**
     * A refresh starts from a null key, but the results still come from wherever the listener
     * currently is.
     */
    override fun getRefreshKey(state: PagingState<Unit, Locator>): Unit? {
        return null
    }
}
