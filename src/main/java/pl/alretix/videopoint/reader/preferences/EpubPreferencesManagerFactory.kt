package pl.alretix.videopoint.reader.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubPreferencesSerializer
import org.readium.r2.navigator.epub.EpubPublicationPreferencesFilter
import org.readium.r2.navigator.epub.EpubSharedPreferencesFilter

/**
 * Gives the generic factory the EPUB pieces: the shared and per-publication filters, the
 * serializer for the DataStore, and the empty preferences value.
 */
class EpubPreferencesManagerFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<EpubPreferences>(
    dataStore = dataStore,
    preferencesClass = EpubPreferences::class,
    sharedPreferencesFilter = EpubSharedPreferencesFilter,
    publicationPreferencesFilter = EpubPublicationPreferencesFilter,
    preferencesSerializer = EpubPreferencesSerializer(),
    emptyPreferences = EpubPreferences()
)
