// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.util.pdf (PdfDocument,
// PdfDocumentFactory), written from this project's call sites.
package org.readium.r2.shared.util.pdf

import java.io.File

/** An opened PDF document. */
interface PdfDocument {

    /** An outline entry, pointing at a 0-based page index. */
    data class OutlineNode(val title: String?, val pageNumber: Int, val children: List<OutlineNode>)

    val pageCount: Int
    val title: String?
    val outline: List<OutlineNode>

    /** The text of the page at the 0-based [pageIndex]. */
    fun pageText(pageIndex: Int): String

    fun close()
}

/** Opens PDF documents, for the streamer. */
interface PdfDocumentFactory {
    /** Throws when the file is missing, damaged or protected. */
    suspend fun open(file: File, password: String? = null): PdfDocument
}
