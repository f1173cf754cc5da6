/*
 * Adds three named font families to FontFamily's companion, and each read builds a new instance.
 */
@file:JvmName("FontFamilyKt")

package pl.alretix.videopoint.reader.utils

import org.readium.r2.navigator.preferences.FontFamily

val FontFamily.Companion.VOLLKORN: FontFamily
    get() = FontFamily("Vollkorn")

val FontFamily.Companion.LITERATA: FontFamily
    get() = FontFamily("Literata")

val FontFamily.Companion.BASKERVVILLE: FontFamily
    get() = FontFamily("Baskervville")
