// Stand-in for the Readium Kotlin toolkit's EPUB preferences (org.readium.r2.navigator.epub:
// EpubPreferences, EpubSettings, EpubPreferencesEditor, serializer and filters), written from this
// project's call sites.
package org.readium.r2.navigator.epub

import org.json.JSONObject
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.DoubleRangePreference
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.FloatRangePreference
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.SimpleEnumPreference
import org.readium.r2.navigator.preferences.SimplePreference
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme

/** The user's EPUB preferences; null values are left to the defaults. */
data class EpubPreferences(
    val fontFamily: FontFamily? = null,
    val fontSize: Double? = null,
    val textAlign: TextAlign? = null,
    val theme: Theme? = null,
    val pageMargins: Double? = null,
    val lineHeight: Double? = null,
    val brightness: Float? = null,
    val brightnessOverride: Boolean? = null
) : Configurable.Preferences<EpubPreferences> {

    /**
     * Only these eight fields exist and merge here, with values from other winning. Readium's
     * EpubPreferences has many more, such as scroll, columnCount and language, and no brightness
     * fields.
     */
    override fun plus(other: EpubPreferences): EpubPreferences = EpubPreferences(
        fontFamily = other.fontFamily ?: fontFamily,
        fontSize = other.fontSize ?: fontSize,
        textAlign = other.textAlign ?: textAlign,
        theme = other.theme ?: theme,
        pageMargins = other.pageMargins ?: pageMargins,
        lineHeight = other.lineHeight ?: lineHeight,
        brightness = other.brightness ?: brightness,
        brightnessOverride = other.brightnessOverride ?: brightnessOverride
    )
}

/** The EPUB values in force: the preferences over the defaults. */
data class EpubSettings(
    val fontFamily: FontFamily?,
    val fontSize: Double,
    val textAlign: TextAlign?,
    val theme: Theme,
    val pageMargins: Double,
    val lineHeight: Double,
    val brightness: Float,
    val brightnessOverride: Boolean
) : Configurable.Settings {

    companion object {
        const val FONT_SIZE = 1.0
        const val PAGE_MARGINS = 1.0
        const val LINE_HEIGHT = 1.2
        const val BRIGHTNESS = 0.5f

        /**
         * Settings come only from the preferences and these constants. Readium also resolves them
         * from the publication's metadata and from configurable defaults.
         */
        fun of(preferences: EpubPreferences): EpubSettings = EpubSettings(
            fontFamily = preferences.fontFamily,
            fontSize = preferences.fontSize ?: FONT_SIZE,
            textAlign = preferences.textAlign,
            theme = preferences.theme ?: Theme.LIGHT,
            pageMargins = preferences.pageMargins ?: PAGE_MARGINS,
            lineHeight = preferences.lineHeight ?: LINE_HEIGHT,
            brightness = preferences.brightness ?: BRIGHTNESS,
            brightnessOverride = preferences.brightnessOverride ?: false
        )
    }
}

/** Edits [EpubPreferences]; [preferences] holds the edits. */
class EpubPreferencesEditor(initialPreferences: EpubPreferences) : PreferencesEditor<EpubPreferences> {

    override var preferences: EpubPreferences = initialPreferences
        private set

    override fun clear() {
        preferences = EpubPreferences()
    }

    private fun edit(change: EpubPreferences.() -> EpubPreferences) {
        preferences = preferences.change()
    }

    val fontFamily: Preference<FontFamily?> =
        SimplePreference({ preferences.fontFamily }, { v -> edit { copy(fontFamily = v) } }, null)

    val fontSize: RangePreference<Double> =
        DoubleRangePreference({ preferences.fontSize }, { v -> edit { copy(fontSize = v) } }, EpubSettings.FONT_SIZE, 0.5..3.0, 0.1)

    val textAlign: EnumPreference<TextAlign?> =
        SimpleEnumPreference({ preferences.textAlign }, { v -> edit { copy(textAlign = v) } }, null, listOf<TextAlign?>(null) + TextAlign.values())

    val theme: EnumPreference<Theme> =
        SimpleEnumPreference({ preferences.theme }, { v -> edit { copy(theme = v) } }, Theme.LIGHT, Theme.values().toList())

    val pageMargins: RangePreference<Double> =
        DoubleRangePreference({ preferences.pageMargins }, { v -> edit { copy(pageMargins = v) } }, EpubSettings.PAGE_MARGINS, 0.0..4.0, 0.25)

    val lineHeight: RangePreference<Double> =
        DoubleRangePreference({ preferences.lineHeight }, { v -> edit { copy(lineHeight = v) } }, EpubSettings.LINE_HEIGHT, 1.0..2.0, 0.1)

    val brightness: RangePreference<Float> =
        FloatRangePreference({ preferences.brightness }, { v -> edit { copy(brightness = v) } }, EpubSettings.BRIGHTNESS, 0f..1f, 0.1f)

    val brightnessOverride: Preference<Boolean> =
        SimplePreference({ preferences.brightnessOverride }, { v -> edit { copy(brightnessOverride = v) } }, false)
}

/** [EpubPreferences] as JSON. */
class EpubPreferencesSerializer : PreferencesSerializer<EpubPreferences> {

    override fun serialize(preferences: EpubPreferences): String = JSONObject().apply {
        preferences.fontFamily?.let { put("fontFamily", it.name) }
        preferences.fontSize?.let { put("fontSize", it) }
        preferences.textAlign?.let { put("textAlign", it.name) }
        preferences.theme?.let { put("theme", it.name) }
        preferences.pageMargins?.let { put("pageMargins", it) }
        preferences.lineHeight?.let { put("lineHeight", it) }
        preferences.brightness?.let { put("brightness", it.toDouble()) }
        preferences.brightnessOverride?.let { put("brightnessOverride", it) }
    }.toString()

    /**
     * Malformed JSON gives empty preferences here, and an unknown theme or alignment name gives
     * null. Readium's kotlinx.serialization-based serializer throws on such input instead.
     */
    override fun deserialize(preferences: String): EpubPreferences {
        val json = runCatching { JSONObject(preferences) }.getOrElse { JSONObject() }
        fun double(name: String): Double? = if (json.has(name)) json.optDouble(name).takeUnless { it.isNaN() } else null
        return EpubPreferences(
            fontFamily = json.optString("fontFamily").takeIf { it.isNotEmpty() }?.let { FontFamily(it) },
            fontSize = double("fontSize"),
            textAlign = json.optString("textAlign").let { name -> TextAlign.values().firstOrNull { it.name == name } },
            theme = json.optString("theme").let { name -> Theme.values().firstOrNull { it.name == name } },
            pageMargins = double("pageMargins"),
            lineHeight = double("lineHeight"),
            brightness = double("brightness")?.toFloat(),
            brightnessOverride = if (json.has("brightnessOverride")) json.optBoolean("brightnessOverride") else null
        )
    }
}

/** The preferences shared by all EPUB publications: all of them here. */
object EpubSharedPreferencesFilter : PreferencesFilter<EpubPreferences> {
    override fun filter(preferences: EpubPreferences): EpubPreferences = preferences
}

/** The preferences kept per EPUB publication: none of them here. */
object EpubPublicationPreferencesFilter : PreferencesFilter<EpubPreferences> {
    /**
     * Readium's filter keeps the language, reading progression, spread and vertical text, and this
     * stub has none of those fields. So every field comes out null.
     */
    override fun filter(preferences: EpubPreferences): EpubPreferences = EpubPreferences()
}
