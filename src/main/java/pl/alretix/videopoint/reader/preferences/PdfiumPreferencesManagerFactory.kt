/*
 * Configures the generic PreferencesManagerFactory for Pdfium-rendered PDFs, backed by the given
 * DataStore. It supplies Readium's Pdfium preference class, serializer, shared and per-publication
 * filters, and empty PdfiumPreferences as the default.
 */
package pl.alretix.videopoint.reader.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.adapters.pdfium.navigator.PdfiumPreferences
import org.readium.adapters.pdfium.navigator.PdfiumPreferencesSerializer
import org.readium.adapters.pdfium.navigator.PdfiumPublicationPreferencesFilter
import org.readium.adapters.pdfium.navigator.PdfiumSharedPreferencesFilter

class PdfiumPreferencesManagerFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<PdfiumPreferences>(
    dataStore = dataStore,
    preferencesClass = PdfiumPreferences::class,
    sharedPreferencesFilter = PdfiumSharedPreferencesFilter,
    publicationPreferencesFilter = PdfiumPublicationPreferencesFilter,
    preferencesSerializer = PdfiumPreferencesSerializer(),
    emptyPreferences = PdfiumPreferences()
)
