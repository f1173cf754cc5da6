// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.util.Language (written from this
// project's call sites).
package org.readium.r2.shared.util

import java.util.Locale

/** A language, by its BCP 47 code. */
data class Language(val code: String) {

    constructor(locale: Locale) : this(locale.toLanguageTag())

    val locale: Locale get() = Locale.forLanguageTag(code)
}
