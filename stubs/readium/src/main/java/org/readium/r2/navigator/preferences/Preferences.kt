// Stand-in for the Readium Kotlin toolkit's org.readium.r2.navigator.preferences (Configurable,
// Preference, EnumPreference, RangePreference, editors, serializers, filters and the shared value
// types), written from this project's call sites.
package org.readium.r2.navigator.preferences

import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow

/** A navigator whose [settings] follow the preferences submitted to it. */
interface Configurable<S : Configurable.Settings, P : Configurable.Preferences<P>> {

    /** The values in force. */
    interface Settings

    /** Values chosen by the user; null ones are left to the defaults. */
    interface Preferences<P : Preferences<P>> {
        /** These preferences with the values set in [other] put over them. */
        operator fun plus(other: P): P
    }

    val settings: StateFlow<S>

    fun submitPreferences(preferences: P)
}

/** One preference of an editor. */
interface Preference<T> {
    /** The value set by the user, or null. */
    val value: T?

    /** The value in force: [value] or the default. */
    val effectiveValue: T

    /** Whether the value can take effect now. */
    val isEffective: Boolean

    fun set(value: T?)

    fun clear() = set(null)
}

/** A preference that takes one of [supportedValues]. */
interface EnumPreference<T> : Preference<T> {
    val supportedValues: List<T>
}

/** A preference in [supportedRange], moved by steps. */
interface RangePreference<T : Comparable<T>> : Preference<T> {
    val supportedRange: ClosedRange<T>
    fun increment()
    fun decrement()
    fun formatValue(value: T): String
}

/** Edits preferences of type [P] one preference at a time. */
interface PreferencesEditor<P : Configurable.Preferences<P>> {
    /** The preferences as edited so far. */
    val preferences: P
    fun clear()
}

/** Turns preferences into a string and back. */
interface PreferencesSerializer<P : Configurable.Preferences<P>> {
    fun serialize(preferences: P): String
    fun deserialize(preferences: String): P
}

/** Keeps only some of the preferences (such as those shared by all publications). */
interface PreferencesFilter<P : Configurable.Preferences<P>> {
    fun filter(preferences: P): P
}

/** This preference limited to [supportedValues]. */
fun <T> Preference<T>.withSupportedValues(vararg supportedValues: T): EnumPreference<T> =
    withSupportedValues(supportedValues.toList())

/** This preference limited to [supportedValues]. */
fun <T> Preference<T>.withSupportedValues(supportedValues: List<T>): EnumPreference<T> {
    val preference = this
    val values = supportedValues
    return object : EnumPreference<T> {
        override val supportedValues: List<T> get() = values
        override val value: T? get() = preference.value
        override val effectiveValue: T get() = preference.effectiveValue
        override val isEffective: Boolean get() = preference.isEffective
        override fun set(value: T?) {
            require(value == null || value in values) { "$value is not supported" }
            preference.set(value)
        }
    }
}

/** A font family, by name. */
data class FontFamily(val name: String) {
    companion object {
        val SERIF = FontFamily("serif")
        val SANS_SERIF = FontFamily("sans-serif")
        val MONOSPACE = FontFamily("monospace")
        val CURSIVE = FontFamily("cursive")
        val OPEN_DYSLEXIC = FontFamily("OpenDyslexic")
        val ACCESSIBLE_DFA = FontFamily("AccessibleDfA")
        val IA_WRITER_DUOSPACE = FontFamily("IA Writer Duospace")
    }
}

enum class TextAlign { CENTER, JUSTIFY, START, END, LEFT, RIGHT }

enum class Theme { LIGHT, DARK, SEPIA }

/*
 * The editors' preferences: each reads and writes one value of its editor.
 */

internal open class SimplePreference<T>(
    private val get: () -> T?,
    private val put: (T?) -> Unit,
    private val default: T
) : Preference<T> {
    override val value: T? get() = get()
    override val effectiveValue: T get() = get() ?: default
    override val isEffective: Boolean get() = true
    override fun set(value: T?) = put(value)
}

internal class SimpleEnumPreference<T>(
    get: () -> T?,
    put: (T?) -> Unit,
    default: T,
    override val supportedValues: List<T>
) : SimplePreference<T>(get, put, default), EnumPreference<T>

internal class DoubleRangePreference(
    get: () -> Double?,
    private val put: (Double?) -> Unit,
    default: Double,
    override val supportedRange: ClosedRange<Double>,
    private val step: Double
) : SimplePreference<Double>(get, put, default), RangePreference<Double> {
    override fun set(value: Double?) = put(value?.coerceIn(supportedRange))
    override fun increment() = set(round(effectiveValue + step))
    override fun decrement() = set(round(effectiveValue - step))
    override fun formatValue(value: Double): String = "${(value * 100).roundToInt()}%"
    private fun round(value: Double) = (value * 100).roundToInt() / 100.0
}

internal class FloatRangePreference(
    get: () -> Float?,
    private val put: (Float?) -> Unit,
    default: Float,
    override val supportedRange: ClosedRange<Float>,
    private val step: Float
) : SimplePreference<Float>(get, put, default), RangePreference<Float> {
    override fun set(value: Float?) = put(value?.coerceIn(supportedRange))
    override fun increment() = set(round(effectiveValue + step))
    override fun decrement() = set(round(effectiveValue - step))
    override fun formatValue(value: Float): String = "${(value * 100).roundToInt()}%"
    private fun round(value: Float) = (value * 100).roundToInt() / 100f
}
