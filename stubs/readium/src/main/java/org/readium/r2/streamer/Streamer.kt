// Stand-in for the Readium Kotlin toolkit's org.readium.r2.streamer.Streamer (written from this
// project's call sites): opens EPUB files (zip, package document, navigation) and PDF files
// (through the given PdfDocumentFactory).
package org.readium.r2.streamer

import android.content.Context
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.fetcher.FileFetcher
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.pdf.PdfDocument
import org.readium.r2.shared.util.pdf.PdfDocumentFactory
import org.readium.r2.streamer.parser.EpubParser

typealias PublicationTry<S> = Try<S, Publication.OpeningException>

class Streamer(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val pdfFactory: PdfDocumentFactory? = null
) {

    /**
     * Opens the publication in [asset]. A missing file, a file that is neither EPUB nor PDF
     * (or PDF without a [pdfFactory]), and a damaged or protected one give a failure that says
     * why. [allowUserInteraction] and [sender] are accepted for the callers; nothing is asked.
     */
    suspend fun open(
        asset: FileAsset,
        allowUserInteraction: Boolean,
        credentials: String? = null,
        sender: Any? = null
    ): PublicationTry<Publication> = withContext(Dispatchers.IO) {
        try {
            val file = asset.file
            if (!file.isFile) throw Publication.OpeningException.NotFound(file.path)
            val publication = when (asset.mediaType ?: sniff(file)) {
                MediaType.EPUB -> EpubParser.parse(file)
                MediaType.PDF -> openPdf(file, credentials)
                else -> throw Publication.OpeningException.UnsupportedFormat(file.name)
            }
            // Positions are computed here, off the main thread, once.
            publication.positionList
            Try.success(publication)
        } catch (e: Publication.OpeningException) {
            Try.failure(e)
        } catch (e: Exception) {
            Try.failure(Publication.OpeningException.ParsingFailed(asset.name, e))
        }
    }

    private suspend fun openPdf(file: File, password: String?): Publication {
        val factory = pdfFactory ?: throw Publication.OpeningException.UnsupportedFormat(file.name)
        val document = try {
            factory.open(file, password)
        } catch (e: Exception) {
            throw if (e.javaClass.simpleName == "InvalidPasswordException") Publication.OpeningException.Forbidden(e)
            else Publication.OpeningException.ParsingFailed(file.name, e)
        }
        val href = "/" + file.name
        fun toc(nodes: List<PdfDocument.OutlineNode>): List<Link> = nodes.map { node ->
            Link(
                href = "$href#page=${node.pageNumber + 1}",
                type = MediaType.PDF.string,
                title = node.title,
                children = toc(node.children)
            )
        }
        return Publication(
            manifest = Manifest(
                metadata = Metadata(title = document.title?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension),
                readingOrder = listOf(Link(href = href, type = MediaType.PDF.string)),
                tableOfContents = toc(document.outline),
                conformsTo = setOf(Publication.Profile.PDF)
            ),
            fetcher = FileFetcher(href, file),
            texts = null,
            readEntry = null,
            pdfDocument = document
        )
    }

    /** EPUB or PDF by extension, else by content; null for anything else. */
    private fun sniff(file: File): MediaType? {
        when (file.extension.lowercase()) {
            "epub" -> return MediaType.EPUB
            "pdf" -> return MediaType.PDF
        }
        val header = file.inputStream().use { input -> ByteArray(5).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
        return when {
            header.decodeToString().startsWith("%PDF") -> MediaType.PDF
            header.decodeToString().startsWith("PK") ->
                runCatching { ZipFile(file).use { it.getEntry("META-INF/container.xml") != null } }.getOrDefault(false)
                    .let { if (it) MediaType.EPUB else null }
            else -> null
        }
    }
}
