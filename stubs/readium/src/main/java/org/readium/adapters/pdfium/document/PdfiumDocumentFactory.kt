// Stand-in for the Readium Kotlin toolkit's org.readium.adapters.pdfium.document.PdfiumDocumentFactory
// (written from this project's call sites). It reads PDF files with pdfbox-android instead of
// PDFium.
package org.readium.adapters.pdfium.document

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.util.pdf.PdfDocument
import org.readium.r2.shared.util.pdf.PdfDocumentFactory

class PdfiumDocumentFactory(context: Context) : PdfDocumentFactory {

    init {
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    override suspend fun open(file: File, password: String?): PdfDocument = withContext(Dispatchers.IO) {
        val document = if (password != null) PDDocument.load(file, password) else PDDocument.load(file)
        PdfBoxDocument(document)
    }
}

private class PdfBoxDocument(private val document: PDDocument) : PdfDocument {

    override val pageCount: Int = document.numberOfPages

    override val title: String? = document.documentInformation?.title

    override val outline: List<PdfDocument.OutlineNode> =
        runCatching { document.documentCatalog.documentOutline?.let { nodes(it) } }.getOrNull().orEmpty()

    private fun nodes(parent: PDOutlineNode): List<PdfDocument.OutlineNode> =
        parent.children().mapNotNull { item ->
            val page = runCatching { item.findDestinationPage(document) }.getOrNull()
            val index = page?.let { document.pages.indexOf(it) }?.takeIf { it >= 0 } ?: return@mapNotNull null
            PdfDocument.OutlineNode(item.title, index, nodes(item))
        }

    override fun pageText(pageIndex: Int): String = synchronized(document) {
        PDFTextStripper().apply {
            startPage = pageIndex + 1
            endPage = pageIndex + 1
        }.getText(document)
    }

    override fun close() {
        synchronized(document) { document.close() }
    }
}
