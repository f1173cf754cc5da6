// Part of the stand-in for the Readium Kotlin toolkit's streamer (org.readium.r2.streamer): a small
// XML tree read with the platform's pull parser, for the EPUB container, package and navigation
// documents.
package org.readium.r2.streamer.parser

import android.util.Xml
import java.io.ByteArrayInputStream
import org.readium.r2.shared.publication.HtmlText
import org.xmlpull.v1.XmlPullParser

/** An XML element: [name] and attribute names without their namespace prefix. */
internal class XmlElement(val name: String, val attributes: Map<String, String>) {
    val children = mutableListOf<XmlElement>()
    private val textParts = StringBuilder()

    fun get(name: String): List<XmlElement> = children.filter { it.name == name }
    fun first(name: String): XmlElement? = children.firstOrNull { it.name == name }

    /** The first element named [name] here or below, depth first. */
    fun find(name: String, predicate: (XmlElement) -> Boolean = { true }): XmlElement? {
        if (this.name == name && predicate(this)) return this
        for (child in children) child.find(name, predicate)?.let { return it }
        return null
    }

    /** All the text below this element, white space collapsed. */
    val text: String
        get() = HtmlText.decodeEntities(collectText(StringBuilder()).toString()).replace(Regex("[\\s\u00a0]+"), " ").trim()

    private fun collectText(builder: StringBuilder): StringBuilder {
        builder.append(textParts)
        children.forEach { it.collectText(builder) }
        return builder
    }

    companion object {
        /** The root element of [bytes]; throws when they are not XML. */
        fun parse(bytes: ByteArray): XmlElement {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            runCatching { parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true) }
            parser.setInput(ByteArrayInputStream(bytes), null)
            val stack = ArrayDeque<XmlElement>()
            var root: XmlElement? = null
            while (true) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {
                        val attributes = (0 until parser.attributeCount).associate {
                            parser.getAttributeName(it).substringAfter(':') to parser.getAttributeValue(it)
                        }
                        val element = XmlElement(parser.name.substringAfter(':'), attributes)
                        stack.lastOrNull()?.children?.add(element)
                        if (root == null) root = element
                        stack.addLast(element)
                    }
                    XmlPullParser.END_TAG -> stack.removeLastOrNull()
                    XmlPullParser.TEXT -> stack.lastOrNull()?.textParts?.append(parser.text)
                    XmlPullParser.END_DOCUMENT -> break
                }
            }
            return root ?: throw IllegalArgumentException("No XML element")
        }
    }
}
