// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.Locator and
// LocatorCollection (written from this project's call sites).
package org.readium.r2.shared.publication

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

/**
 * A precise location in a publication: the resource [href] and its media [type], plus
 * [locations] inside it and the [text] around it. Parcelled as its JSON.
 */
data class Locator(
    val href: String,
    val type: String,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text()
) : Parcelable {

    /**
     * Where in the resource: [fragments] ("page=3", an element id), [progression] inside the
     * resource (0..1), [position] in the publication (from 1) and [totalProgression] in the
     * publication (0..1).
     */
    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
        }

        companion object {
            /**
             * Any key besides fragments, progression, position and totalProgression is dropped
             * here, unlike Readium, whose Locations keeps such keys (a CSS selector, for one) in
             * otherLocations and writes them back in toJSON.
             */
            fun fromJSON(json: JSONObject?): Locations {
                val fragments = json?.optJSONArray("fragments")?.let { array ->
                    (0 until array.length()).mapNotNull { array.optString(it).takeIf { s -> s.isNotEmpty() } }
                } ?: json?.optNullableString("fragment")?.let { listOf(it) }
                return Locations(
                    fragments = fragments.orEmpty(),
                    progression = json?.optNullableDouble("progression"),
                    position = json?.optNullableInt("position"),
                    totalProgression = json?.optNullableDouble("totalProgression")
                )
            }
        }
    }

    /** The text [before], at ([highlight]) and [after] the location. */
    data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            before?.let { put("before", it) }
            highlight?.let { put("highlight", it) }
            after?.let { put("after", it) }
        }

        companion object {
            fun fromJSON(json: JSONObject?): Text = Text(
                before = json?.optNullableString("before"),
                highlight = json?.optNullableString("highlight"),
                after = json?.optNullableString("after")
            )
        }
    }

    fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression))

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href)
        put("type", type)
        title?.let { put("title", it) }
        locations.toJSON().takeIf { it.length() > 0 }?.let { put("locations", it) }
        text.toJSON().takeIf { it.length() > 0 }?.let { put("text", it) }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJSON().toString())
    }

    companion object {
        /** Null when [json] has no href. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optNullableString("href") ?: return null
            // A missing or null type becomes an empty string in this stub, unlike Readium, whose
            // Locator.fromJSON returns null when either href or type is missing.
            return Locator(
                href = href,
                type = json.optNullableString("type") ?: "",
                title = json.optNullableString("title"),
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text"))
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Locator> = object : Parcelable.Creator<Locator> {
            override fun createFromParcel(source: Parcel): Locator =
                fromJSON(JSONObject(source.readString()!!))!!

            override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
        }
    }
}

/** A page of locators, such as one page of search results. */
data class LocatorCollection(
    val metadata: Metadata = Metadata(),
    val links: List<Link> = emptyList(),
    val locators: List<Locator> = emptyList()
) {
    data class Metadata(
        val title: String? = null,
        val numberOfItems: Int? = null
    )

    fun toJSON(): JSONObject = JSONObject().apply {
        put("metadata", JSONObject().apply {
            metadata.title?.let { put("title", it) }
            metadata.numberOfItems?.let { put("numberOfItems", it) }
        })
        if (links.isNotEmpty()) put("links", JSONArray(links.map { it.toJSON() }))
        put("locators", JSONArray(locators.map { it.toJSON() }))
    }

    companion object {
        fun fromJSON(json: JSONObject?): LocatorCollection {
            val metadata = json?.optJSONObject("metadata")
            val links = json?.optJSONArray("links")?.let { a -> (0 until a.length()).mapNotNull { Link.fromJSON(a.optJSONObject(it)) } }
            val locators = json?.optJSONArray("locators")?.let { a -> (0 until a.length()).mapNotNull { Locator.fromJSON(a.optJSONObject(it)) } }
            return LocatorCollection(
                metadata = Metadata(metadata?.optNullableString("title"), metadata?.optNullableInt("numberOfItems")),
                links = links.orEmpty(),
                locators = locators.orEmpty()
            )
        }
    }
}
