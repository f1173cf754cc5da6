package pl.alretix.videopoint.reader.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.reflect.KClass
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer

/**
 * Keeps the navigator preferences of one kind in the DataStore: the part that the shared filter
 * keeps under a key common to all publications, the part that the publication filter keeps under a
 * key of the troya. The manager's preferences are the shared ones with the publication's put over
 * them.
 */
open class PreferencesManagerFactory<P : Configurable.Preferences<P>>(
    private val dataStore: DataStore<Preferences>,
    private val preferencesClass: KClass<P>,
    private val sharedPreferencesFilter: PreferencesFilter<P>,
    private val publicationPreferencesFilter: PreferencesFilter<P>,
    private val preferencesSerializer: PreferencesSerializer<P>,
    private val emptyPreferences: P
) {
    private val coroutineScope = MainScope()

    private val sharedKey = stringPreferencesKey("${preferencesClass.simpleName}-shared")

    private fun publicationKey(troya: String) = stringPreferencesKey("${preferencesClass.simpleName}-$troya")

    private fun preferencesFor(key: Preferences.Key<String>): Flow<P> =
        dataStore.data
            .map { data -> data[key]?.let { preferencesSerializer.deserialize(it) } ?: emptyPreferences }
            .distinctUntilChanged()

    /** Suspends until the DataStore has been read. */
    suspend fun createPreferenceManager(troya: String): PreferencesManager<P> {
        val publicationKey = publicationKey(troya)
        // stateIn without a start value suspends until the DataStore gives its first value.
        val preferences = combine(preferencesFor(sharedKey), preferencesFor(publicationKey)) { shared, publication ->
            shared + publication
        }.stateIn(coroutineScope)

        return PreferencesManager(
            preferences = preferences,
            coroutineScope = coroutineScope,
            editPreferences = { edited ->
                dataStore.edit { data ->
                    data[sharedKey] = preferencesSerializer.serialize(sharedPreferencesFilter.filter(edited))
                    data[publicationKey] = preferencesSerializer.serialize(publicationPreferencesFilter.filter(edited))
                }
            }
        )
    }
}
