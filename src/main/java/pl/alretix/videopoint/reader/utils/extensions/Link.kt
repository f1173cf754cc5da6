/*
 * Gives a link's title, or builds one from its href: "text/chapter_1.xhtml" becomes "Chapter_1".
 */
package pl.alretix.videopoint.reader.utils.extensions

import org.readium.r2.shared.publication.Link

val Link.outlineTitle: String
    get() = title ?: run {
        href.substringAfterLast("/")
            .substringBeforeLast(".")
            .replaceFirstChar { it.titlecase() }
    }
