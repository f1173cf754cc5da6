/*
 * Wraps one publication's preferences manager for the reader screens and derives from its
 * preferences one theme flow per format. The editor starts from the manager's preferences at
 * creation; commit writes the editor's current value to the manager, whose preferences flow then
 * changes and, through bind, reaches the navigator. Both theme flows read the same preferences,
 * and only the one matching the publication's format ever holds a value other than null or false.
 */
package pl.alretix.videopoint.reader.preferences

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.adapters.pdfium.navigator.PdfiumPreferences
import org.readium.adapters.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.Theme
import pl.alretix.videopoint.reader.EmptyReaderInitData
import pl.alretix.videopoint.reader.EpubReaderInitData
import pl.alretix.videopoint.reader.PdfReaderInitData
import pl.alretix.videopoint.reader.ReaderInitData

/**
 * The reader's preferences: [editor] is edited by the preference controls, [commit] keeps its
 * preferences through the manager (in the DataStore), and [bind] hands every change of them to the
 * navigator.
 */
class ReaderPreferencesViewModel<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    private val viewModelScope: CoroutineScope,
    private val preferencesManager: PreferencesManager<P>,
    val editor: PreferencesEditor<P>
) {
    /**
     * The manager's own StateFlow, not a copy, so every collector here sees the same values as the
     * manager.
     */
    val preferences: StateFlow<P> = preferencesManager.preferences

    /** The EPUB theme chosen; null when none is (or for a PDF). */
    val epubTheme: StateFlow<Theme?> = preferences
        .map { (it as? EpubPreferences)?.theme }
        .stateIn(viewModelScope, SharingStarted.Eagerly, (preferences.value as? EpubPreferences)?.theme)

    /** Whether the PDF dark theme is on; false for an EPUB. */
    val pdfTheme: StateFlow<Boolean> = preferences
        .map { (it as? PdfiumPreferences)?.darkTheme ?: false }
        .stateIn(viewModelScope, SharingStarted.Eagerly, (preferences.value as? PdfiumPreferences)?.darkTheme ?: false)

    /**
     * flowWithLifecycle collects only while the owner is at least started and restarts on return;
     * since preferences is a StateFlow the navigator gets the current value again then. Each call
     * adds its own collector, ended when the owner's lifecycleScope is cancelled.
     */
    fun bind(configurable: Configurable<S, P>, lifecycleOwner: LifecycleOwner) {
        preferences
            .flowWithLifecycle(lifecycleOwner.lifecycle)
            .onEach { configurable.submitPreferences(it) }
            .launchIn(lifecycleOwner.lifecycleScope)
    }

    fun commit() {
        // Launched in viewModelScope, so the write is not cancelled when the preference screen
        // closes, only when that scope is.
        viewModelScope.launch {
            preferencesManager.setPreferences(editor.preferences)
        }
    }

    /**
     * The when has no else branch, so the language requires ReaderInitData to be sealed and every
     * subtype to be covered; the editor of each kind starts from the manager's current preferences
     * value.
     */
    companion object {
        /** Null for a publication that is not open. */
        operator fun invoke(
            viewModelScope: CoroutineScope,
            readerInitData: ReaderInitData
        ): ReaderPreferencesViewModel<*, *>? =
            when (readerInitData) {
                is EpubReaderInitData -> ReaderPreferencesViewModel<EpubSettings, EpubPreferences>(
                    viewModelScope,
                    readerInitData.preferencesManager,
                    readerInitData.navigatorFactory.createPreferencesEditor(readerInitData.preferencesManager.preferences.value)
                )
                is PdfReaderInitData -> ReaderPreferencesViewModel<PdfiumSettings, PdfiumPreferences>(
                    viewModelScope,
                    readerInitData.preferencesManager,
                    readerInitData.navigatorFactory.createPreferencesEditor(readerInitData.preferencesManager.preferences.value)
                )
                is EmptyReaderInitData -> null
            }
    }
}
