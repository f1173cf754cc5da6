/*
 * Exposes the current reader preferences as a StateFlow, and setPreferences forwards new values to
 * the supplied suspend edit function.
 */
package pl.alretix.videopoint.reader.preferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.preferences.Configurable

class PreferencesManager<P : Configurable.Preferences<P>>(
    val preferences: StateFlow<P>,
    private val coroutineScope: CoroutineScope,
    private val editPreferences: suspend (P) -> Unit,
) {

    suspend fun setPreferences(preferences: P) {
        editPreferences(preferences)
    }
}
