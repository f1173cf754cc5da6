// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.fetcher (Resource, Fetcher),
// written from this project's call sites.
package org.readium.r2.shared.fetcher

import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.UserException
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.Try

typealias ResourceTry<S> = Try<S, Resource.Exception>

/** The content of one publication resource. */
interface Resource {

    suspend fun link(): Link

    suspend fun read(): ResourceTry<ByteArray>

    suspend fun close() {}

    /** Why a resource could not be read. */
    sealed class Exception(message: String, cause: Throwable? = null) : UserException(message, cause) {
        class NotFound(href: String) : Exception("Resource not found: $href")
        class OutOfMemory(override val cause: OutOfMemoryError) : Exception("Not enough memory to load the resource", cause)
        class Other(cause: Throwable) : Exception(cause.message ?: "The resource could not be read", cause)

        companion object {
            fun wrap(e: Throwable): Exception = when (e) {
                is Exception -> e
                is OutOfMemoryError -> OutOfMemory(e)
                else -> Other(e)
            }
        }
    }
}

suspend fun Resource.readAsString(): ResourceTry<String> = read().map { String(it, Charsets.UTF_8) }

/** Gives the resources of a publication by link. */
interface Fetcher {
    fun get(link: Link): Resource
    fun close() {}
}

/** A fetcher with no resources. */
object EmptyFetcher : Fetcher {
    override fun get(link: Link): Resource = BytesResource(link) { throw Resource.Exception.NotFound(link.href) }
}

/** A resource whose bytes come from [read]. */
class BytesResource(private val link: Link, private val bytes: suspend () -> ByteArray) : Resource {
    override suspend fun link(): Link = link
    override suspend fun read(): ResourceTry<ByteArray> =
        try {
            Try.success(bytes())
        } catch (e: Throwable) {
            Try.failure(Resource.Exception.wrap(e))
        }
}

/** The entries of a ZIP archive, by href: "/OEBPS/a.xhtml" is the entry "OEBPS/a.xhtml". */
class ZipFetcher(file: File) : Fetcher {
    private val zip = ZipFile(file)

    fun entryNames(): List<String> = zip.entries().toList().map { it.name }

    fun readEntry(path: String): ByteArray? =
        synchronized(zip) {
            zip.getEntry(path.removePrefix("/"))?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }
        }

    override fun get(link: Link): Resource = BytesResource(link) {
        val href = link.href.substringBefore('#')
        withContext(Dispatchers.IO) { readEntry(href) } ?: throw Resource.Exception.NotFound(href)
    }

    override fun close() {
        synchronized(zip) { zip.close() }
    }
}

/** A single file served under the href of its link. */
class FileFetcher(private val href: String, private val file: File) : Fetcher {
    override fun get(link: Link): Resource = BytesResource(link) {
        if (link.href.substringBefore('#') != href) throw Resource.Exception.NotFound(link.href)
        withContext(Dispatchers.IO) { file.readBytes() }
    }
}
