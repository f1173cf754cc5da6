// Part of the stand-in for the Readium Kotlin toolkit (org.readium.r2.shared.publication): the
// plain text of an (X)HTML resource, which this stand-in uses for positions, search, content and
// the EPUB navigator's text view.
package org.readium.r2.shared.publication

internal object HtmlText {

    private val dropped = Regex(
        "(?is)<!--.*?-->|<\\?.*?\\?>|<!DOCTYPE[^>]*>|<head(?:\\s[^>]*)?>.*?</head\\s*>|" +
            "<script(?:\\s[^>]*)?>.*?</script\\s*>|<style(?:\\s[^>]*)?>.*?</style\\s*>"
    )
    private val blockTag = Regex(
        "(?i)</?(?:p|div|br|h[1-6]|li|ul|ol|tr|table|blockquote|section|article|aside|header|footer|nav|pre|hr|dt|dd|figure|figcaption)(?:\\s[^>]*)?/?>"
    )
    private val tag = Regex("<[^>]*>")
    private val entity = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "mdash" to "\u2014", "ndash" to "\u2013", "hellip" to "\u2026", "laquo" to "\u00ab",
        "raquo" to "\u00bb", "bdquo" to "\u201e", "rdquo" to "\u201d", "ldquo" to "\u201c",
        "lsquo" to "\u2018", "rsquo" to "\u2019", "shy" to "", "copy" to "\u00a9"
    )

    /**
     * The text of [html]: head, scripts, styles and tags removed, entities decoded, each block as
     * one line with its white space collapsed, empty lines dropped.
     */
    fun of(html: String): String {
        val text = html.replace(dropped, "")
            .replace(blockTag, "\n")
            .replace(tag, "")
            .replace(entity) { m -> decode(m.groupValues[1]) ?: m.value }
        return text.split('\n')
            .map { it.replace(Regex("[\\s\u00a0]+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /** Where the element with the id [id] starts in the text of [html], or null. */
    fun offsetOfId(html: String, id: String): Int? {
        val match = Regex("<[^<>]*\\sid\\s*=\\s*[\"']${Regex.escape(id)}[\"']").find(html) ?: return null
        return of(html.substring(0, match.range.first)).let { if (it.isEmpty()) 0 else it.length + 1 }
    }

    /** [text] with its character references ("&amp;", "&#233;") decoded. */
    fun decodeEntities(text: String): String = text.replace(entity) { m -> decode(m.groupValues[1]) ?: m.value }

    private fun decode(name: String): String? = when {
        name.startsWith("#x") || name.startsWith("#X") ->
            name.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
        name.startsWith("#") ->
            name.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
        else -> named[name]
    }
}
