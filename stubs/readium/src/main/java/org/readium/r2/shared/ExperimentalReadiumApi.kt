// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.ExperimentalReadiumApi marker
// (written from this project's call sites).
package org.readium.r2.shared

/** Marks toolkit members whose shape may still change; using them only warns. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalReadiumApi
