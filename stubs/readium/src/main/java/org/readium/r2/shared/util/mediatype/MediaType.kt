// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.util.mediatype.MediaType (written
// from this project's call sites).
package org.readium.r2.shared.util.mediatype

/** A media type such as "application/pdf". */
class MediaType(string: String) {

    /** The type and subtype, lower-cased, without parameters. */
    val string: String = string.substringBefore(';').trim().lowercase()

    override fun toString(): String = string
    /**
     * Parameters such as charset are stripped before comparing, so types that differ only in
     * parameters are equal here. The library's MediaType keeps its parameters and compares them
     * too.
     */
    override fun equals(other: Any?): Boolean = other is MediaType && other.string == string
    override fun hashCode(): Int = string.hashCode()

    companion object {
        val BINARY = MediaType("application/octet-stream")
        val CSS = MediaType("text/css")
        val EPUB = MediaType("application/epub+zip")
        val GIF = MediaType("image/gif")
        val HTML = MediaType("text/html")
        val JAVASCRIPT = MediaType("text/javascript")
        val JPEG = MediaType("image/jpeg")
        val JSON = MediaType("application/json")
        val NCX = MediaType("application/x-dtbncx+xml")
        val OPF = MediaType("application/oebps-package+xml")
        val OTF = MediaType("font/otf")
        val PDF = MediaType("application/pdf")
        val PNG = MediaType("image/png")
        val SVG = MediaType("image/svg+xml")
        val TEXT = MediaType("text/plain")
        val TTF = MediaType("font/ttf")
        val WEBP = MediaType("image/webp")
        val WOFF = MediaType("font/woff")
        val WOFF2 = MediaType("font/woff2")
        val XHTML = MediaType("application/xhtml+xml")
        val XML = MediaType("application/xml")
        val ZIP = MediaType("application/zip")

        private val byExtension = mapOf(
            "bin" to BINARY, "css" to CSS, "epub" to EPUB, "gif" to GIF, "htm" to HTML,
            "html" to HTML, "js" to JAVASCRIPT, "jpg" to JPEG, "jpeg" to JPEG, "json" to JSON,
            "ncx" to NCX, "opf" to OPF, "otf" to OTF, "pdf" to PDF, "png" to PNG, "svg" to SVG,
            "txt" to TEXT, "ttf" to TTF, "webp" to WEBP, "woff" to WOFF, "woff2" to WOFF2,
            "xhtml" to XHTML, "xht" to XHTML, "xml" to XML, "zip" to ZIP
        )

        /**
         * The media type known for [mediaType] or, failing that, for [fileExtension]; null when
         * neither is given or known.
         */
        fun of(mediaType: String? = null, fileExtension: String? = null): MediaType? =
            mediaType?.takeIf { it.isNotBlank() }?.let { MediaType(it) }
                ?: fileExtension?.lowercase()?.let { byExtension[it] }
    }
}
