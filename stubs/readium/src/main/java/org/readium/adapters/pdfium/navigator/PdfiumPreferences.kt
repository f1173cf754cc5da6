// Stand-in for the Readium Kotlin toolkit's PDFium preferences (org.readium.adapters.pdfium.navigator:
// PdfiumPreferences, PdfiumSettings, PdfiumPreferencesEditor, serializer and filters), written from
// this project's call sites.
package org.readium.adapters.pdfium.navigator

import org.json.JSONObject
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import org.readium.r2.navigator.preferences.SimplePreference

/** The user's PDF preferences; null values are left to the defaults. */
data class PdfiumPreferences(
    val darkTheme: Boolean? = null
) : Configurable.Preferences<PdfiumPreferences> {
    override fun plus(other: PdfiumPreferences): PdfiumPreferences =
        PdfiumPreferences(darkTheme = other.darkTheme ?: darkTheme)
}

/** The PDF values in force. */
data class PdfiumSettings(
    val darkTheme: Boolean
) : Configurable.Settings {
    companion object {
        fun of(preferences: PdfiumPreferences) = PdfiumSettings(darkTheme = preferences.darkTheme ?: false)
    }
}

/** Edits [PdfiumPreferences]; [preferences] holds the edits. */
class PdfiumPreferencesEditor(initialPreferences: PdfiumPreferences) : PreferencesEditor<PdfiumPreferences> {

    override var preferences: PdfiumPreferences = initialPreferences
        private set

    override fun clear() {
        preferences = PdfiumPreferences()
    }

    val darkTheme: Preference<Boolean> =
        SimplePreference({ preferences.darkTheme }, { v -> preferences = preferences.copy(darkTheme = v) }, false)
}

/** [PdfiumPreferences] as JSON. */
class PdfiumPreferencesSerializer : PreferencesSerializer<PdfiumPreferences> {
    override fun serialize(preferences: PdfiumPreferences): String = JSONObject().apply {
        preferences.darkTheme?.let { put("darkTheme", it) }
    }.toString()

    override fun deserialize(preferences: String): PdfiumPreferences {
        val json = runCatching { JSONObject(preferences) }.getOrElse { JSONObject() }
        return PdfiumPreferences(darkTheme = if (json.has("darkTheme")) json.optBoolean("darkTheme") else null)
    }
}

/** The preferences shared by all PDF publications: all of them here. */
object PdfiumSharedPreferencesFilter : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences): PdfiumPreferences = preferences
}

/** The preferences kept per PDF publication: none of them here. */
object PdfiumPublicationPreferencesFilter : PreferencesFilter<PdfiumPreferences> {
    override fun filter(preferences: PdfiumPreferences): PdfiumPreferences = PdfiumPreferences()
}
