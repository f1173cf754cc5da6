// Part of the stand-in for the Readium Kotlin toolkit's streamer (org.readium.r2.streamer): opens
// an EPUB (container, package document, EPUB 3 navigation document or EPUB 2 NCX).
package org.readium.r2.streamer.parser

import java.io.File
import java.net.URLDecoder
import org.readium.r2.shared.fetcher.ZipFetcher
import org.readium.r2.shared.publication.HtmlText
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.firstWithHref

internal object EpubParser {

    private class Item(val href: String, val type: String?, val properties: List<String>)

    /** Throws [Publication.OpeningException] when the file is not a readable EPUB. */
    fun parse(file: File): Publication {
        val fetcher = try {
            ZipFetcher(file)
        } catch (e: Exception) {
            throw Publication.OpeningException.ParsingFailed(file.name, e)
        }
        try {
            return parse(file, fetcher)
        } catch (e: Exception) {
            fetcher.close()
            throw e as? Publication.OpeningException ?: Publication.OpeningException.ParsingFailed(file.name, e)
        }
    }

    /**
     * META-INF/encryption.xml is never read here, so encrypted resources are not marked. The
     * library's EPUB parser reads it.
     */
    private fun parse(file: File, fetcher: ZipFetcher): Publication {
        val container = fetcher.readEntry("META-INF/container.xml")
            ?: throw Publication.OpeningException.ParsingFailed("${file.name}: no META-INF/container.xml")
        val opfPath = XmlElement.parse(container).find("rootfile")?.attributes?.get("full-path")
            ?: throw Publication.OpeningException.ParsingFailed("${file.name}: no package document")
        val opfHref = resolve("/", opfPath)
        val opf = XmlElement.parse(
            fetcher.readEntry(opfHref) ?: throw Publication.OpeningException.ParsingFailed("${file.name}: $opfPath missing")
        )

        val metadata = opf.first("metadata")
        val items = opf.first("manifest")?.get("item").orEmpty().mapNotNull { item ->
            val id = item.attributes["id"] ?: return@mapNotNull null
            val href = item.attributes["href"] ?: return@mapNotNull null
            id to Item(
                href = resolve(opfHref, href),
                type = item.attributes["media-type"],
                properties = item.attributes["properties"].orEmpty().split(' ').filter { it.isNotEmpty() }
            )
        }.toMap()
        val spine = opf.first("spine")
        val spineItems = spine?.get("itemref").orEmpty()
            .filter { it.attributes["linear"] != "no" }
            .mapNotNull { itemref -> itemref.attributes["idref"]?.let { items[it] } }

        val toc = items.values.firstOrNull { "nav" in it.properties }
            ?.let { nav -> runCatching { parseNav(nav.href, fetcher) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?: (spine?.attributes?.get("toc")?.let { items[it] } ?: items.values.firstOrNull { it.type == "application/x-dtbncx+xml" })
                ?.let { ncx -> runCatching { parseNcx(ncx.href, fetcher) }.getOrNull() }
            ?: emptyList()

        // Only spine items are passed to the manifest. The library's parser also lists the other
        // manifest items as resources.
        val readingOrder = spineItems.map { item ->
            Link(href = item.href, type = item.type, title = toc.firstWithHref(item.href)?.title)
        }
        val texts = readingOrder.map { link ->
            if (link.type?.contains("html") == true) {
                fetcher.readEntry(link.href)?.let { HtmlText.of(String(it, Charsets.UTF_8)) }.orEmpty()
            } else ""
        }
        val title = metadata?.first("title")?.text?.takeIf { it.isNotEmpty() } ?: file.nameWithoutExtension

        // Only the identifier, title and languages are taken from the metadata. The library's
        // parser also reads authors, publisher, description, subjects and rendition properties.
        return Publication(
            manifest = Manifest(
                metadata = Metadata(
                    identifier = metadata?.first("identifier")?.text,
                    title = title,
                    languages = metadata?.get("language").orEmpty().map { it.text }.filter { it.isNotEmpty() }
                ),
                readingOrder = readingOrder,
                tableOfContents = toc,
                conformsTo = setOf(Publication.Profile.EPUB)
            ),
            fetcher = fetcher,
            texts = texts,
            readEntry = fetcher::readEntry,
            pdfDocument = null
        )
    }

    /** The EPUB 3 table of contents: the nav marked "toc" (or the first), as nested lists. */
    private fun parseNav(href: String, fetcher: ZipFetcher): List<Link> {
        val document = XmlElement.parse(fetcher.readEntry(href) ?: return emptyList())
        // Only the table of contents is taken from the navigation document. The library's parser
        // also reads its landmarks and page list.
        val nav = document.find("nav") { it.attributes["type"]?.split(' ')?.contains("toc") == true }
            ?: document.find("nav") ?: return emptyList()
        return nav.find("ol")?.let { navList(href, it) }.orEmpty()
    }

    private fun navList(base: String, list: XmlElement): List<Link> =
        list.get("li").mapNotNull { item ->
            val anchor = item.first("a") ?: item.first("span")
            val children = item.first("ol")?.let { navList(base, it) }.orEmpty()
            val target = anchor?.attributes?.get("href")?.let { resolve(base, it) }
                ?: children.firstOrNull()?.href ?: return@mapNotNull null
            Link(href = target, title = anchor?.text?.takeIf { it.isNotEmpty() }, children = children)
        }

    /** The EPUB 2 table of contents: the NCX navMap's nested navPoints. */
    private fun parseNcx(href: String, fetcher: ZipFetcher): List<Link> {
        val document = XmlElement.parse(fetcher.readEntry(href) ?: return emptyList())
        return document.find("navMap")?.let { navPoints(href, it) }.orEmpty()
    }

    private fun navPoints(base: String, parent: XmlElement): List<Link> =
        parent.get("navPoint").mapNotNull { point ->
            val src = point.first("content")?.attributes?.get("src") ?: return@mapNotNull null
            Link(
                href = resolve(base, src),
                title = point.first("navLabel")?.text?.takeIf { it.isNotEmpty() },
                children = navPoints(base, point)
            )
        }

    /**
     * The publication href ("/dir/file#fragment") of [relative], percent-decoded, as written in
     * the document at [base] ("/dir/base.opf").
     */
    fun resolve(base: String, relative: String): String {
        val fragment = relative.substringAfter('#', "")
        val path = relative.substringBefore('#')
        if (path.isEmpty()) return base.substringBefore('#') + (if (fragment.isEmpty()) "" else "#$fragment")
        val decoded = runCatching { URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") }.getOrDefault(path)
        val segments = if (decoded.startsWith("/")) mutableListOf() else base.substringBeforeLast('/').split('/').toMutableList()
        for (segment in decoded.split('/')) {
            when (segment) {
                "", "." -> {}
                ".." -> segments.removeLastOrNull()
                else -> segments += segment
            }
        }
        val resolved = "/" + segments.filter { it.isNotEmpty() }.joinToString("/")
        return if (fragment.isEmpty()) resolved else "$resolved#$fragment"
    }
}
