// Stand-in for the Readium Kotlin toolkit's org.readium.adapters.pdfium.navigator.PdfiumEngineProvider
// (written from this project's call sites).
package org.readium.adapters.pdfium.navigator

import android.graphics.Color
import org.readium.r2.navigator.pdf.PdfEngineProvider
import org.readium.r2.shared.publication.Publication

/** The PDF engine of the navigator: settings from [PdfiumPreferences], dark or light pages. */
class PdfiumEngineProvider : PdfEngineProvider<PdfiumSettings, PdfiumPreferences, PdfiumPreferencesEditor> {

    override fun computeSettings(preferences: PdfiumPreferences): PdfiumSettings = PdfiumSettings.of(preferences)

    override fun createPreferenceEditor(publication: Publication, initialPreferences: PdfiumPreferences) =
        PdfiumPreferencesEditor(initialPreferences)

    override fun createEmptyPreferences(): PdfiumPreferences = PdfiumPreferences()

    override fun pageColors(settings: PdfiumSettings): Pair<Int, Int> =
        if (settings.darkTheme) Color.BLACK to Color.WHITE else Color.WHITE to Color.BLACK
}
