// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.Link (written from
// this project's call sites).
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject

/**
 * A link to a publication resource: [href] is the resource path from the publication root
 * ("/OEBPS/ch1.xhtml"), optionally with a fragment ("#page=3", "#section-2").
 */
data class Link(
    val href: String,
    val type: String? = null,
    val title: String? = null,
    val children: List<Link> = emptyList()
) {
    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href)
        type?.let { put("type", it) }
        title?.let { put("title", it) }
        if (children.isNotEmpty()) put("children", JSONArray(children.map { it.toJSON() }))
    }

    companion object {
        fun fromJSON(json: JSONObject?): Link? {
            val href = json?.optString("href")?.takeIf { it.isNotEmpty() } ?: return null
            val children = json.optJSONArray("children")?.let { array ->
                (0 until array.length()).mapNotNull { fromJSON(array.optJSONObject(it)) }
            }.orEmpty()
            return Link(
                href = href,
                type = json.optNullableString("type"),
                title = json.optNullableString("title"),
                children = children
            )
        }
    }
}

/**
 * The first link with [href], looked for depth first through the children too; failing an exact
 * match, the first whose href without its fragment is [href].
 */
fun List<Link>.firstWithHref(href: String): Link? =
    deepFirst { it.href == href } ?: deepFirst { it.href.substringBefore('#') == href }

private fun List<Link>.deepFirst(predicate: (Link) -> Boolean): Link? {
    for (link in this) {
        if (predicate(link)) return link
        link.children.deepFirst(predicate)?.let { return it }
    }
    return null
}

internal fun JSONObject.optNullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name) else null

internal fun JSONObject.optNullableDouble(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).takeUnless { it.isNaN() } else null

internal fun JSONObject.optNullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optDouble(name).takeUnless { it.isNaN() }?.toInt() else null
