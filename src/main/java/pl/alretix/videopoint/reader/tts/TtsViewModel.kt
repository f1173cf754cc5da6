/*
 * Holds the reading position as a list of sentences filled lazily from the publication's content
 * iterator and an index into it. start resets both and creates the engine on first use;
 * onEngineInit marks it ready, sets the language and speaks if playback is still wanted.
 * speakCurrent looks up the sentence at index, and the progress listener's onDone advances index
 * and calls it again, so reading runs sentence after sentence until the content ends. List, index
 * and state are touched on the main thread: engine callbacks switch to Dispatchers.Main before
 * reading or changing them.
 */
package pl.alretix.videopoint.reader.tts

import android.app.Application
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.UserException
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.util.Language

/**
 * Reads an EPUB publication aloud with the Android TextToSpeech engine, one sentence (utterance)
 * after another from where it is started. [state] tells what is spoken, so that the reader's page
 * follows it; [events] reports errors and a voice that is missing.
 */
@OptIn(ExperimentalReadiumApi::class)
class TtsViewModel private constructor(
    private val application: Application,
    private val publication: Publication,
    private val scope: CoroutineScope
) {

    /**
     * playingUtterance is the locator of the sentence spoken; playingWordRange is the same locator
     * with the word being spoken as highlight text, cleared whenever a new sentence starts or
     * playback pauses.
     */
    data class State(
        val isPlaying: Boolean = false,
        val playingWordRange: Locator? = null,
        val playingUtterance: Locator? = null
    )

    sealed class Event {
        class OnError(val error: UserException) : Event()
        class OnMissingVoiceData(val language: Language) : Event()
    }

    /**
     * text is the trimmed segment text, locator the segment's own locator.
     */
    private class Utterance(val text: String, val locator: Locator)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> get() = _state

    /**
     * BUFFERED lets sends go on without waiting for a receiver until the buffer fills;
     * receiveAsFlow hands each event to one collector only.
     */
    private val eventChannel = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = eventChannel.receiveAsFlow()

    /**
     * Created on the first start and kept until onCleared; engineReady turns true only in the
     * success callback, and stopEngine and speakCurrent check it because the engine cannot be used
     * before that.
     */
    private var engine: TextToSpeech? = null
    private var engineReady = false

    /** The utterances from the start locator on, read from the content as they are needed. */
    private var iterator: Content.Iterator? = null
    private val utterances = mutableListOf<Utterance>()
    /**
     * Also used, as a string, for the utterance id given to speak, which the progress listener
     * compares to tell whether the finished or ranged utterance is still the current one.
     */
    private var index = 0

    /**
     * The first language tag of the metadata, e.g. "pl" gives the Polish locale; with no languages
     * the device default is used.
     */
    private val language: Locale
        get() = publication.metadata.languages.firstOrNull()?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    /** Starts reading at [locator] (the page shown), or at the beginning. */
    fun start(locator: Locator?) {
        // Stops current speech before the iterator and list are replaced, so no sentence of the
        // old position keeps playing.
        stopEngine()
        // content(locator) may give null; then utteranceAt returns null at once and speakCurrent
        // ends in stop().
        iterator = publication.content(locator)?.iterator()
        utterances.clear()
        index = 0
        _state.value = State(isPlaying = true)
        val engine = engine
        // Three cases: no engine yet, so one is created and its init callback speaks because
        // isPlaying is already true; engine ready, so speaking starts now; engine present but not
        // ready, so the pending init callback speaks.
        if (engine == null) {
            this.engine = TextToSpeech(application, ::onEngineInit).apply {
                setOnUtteranceProgressListener(ProgressListener())
            }
        } else if (engineReady) {
            speakCurrent()
        }
    }

    fun pauseOrResume() {
        // Does nothing when reading was never started or has been stopped.
        if (iterator == null) return
        if (_state.value.isPlaying) {
            stopEngine()
            // Only the word range is cleared; playingUtterance and index stay, so resuming speaks
            // that sentence again from its beginning.
            _state.value = _state.value.copy(isPlaying = false, playingWordRange = null)
        } else {
            _state.value = _state.value.copy(isPlaying = true)
            speakCurrent()
        }
    }

    fun next() {
        if (iterator == null) return
        // Past the last sentence utteranceAt returns null and reading stops.
        index++
        _state.value = _state.value.copy(isPlaying = true)
        speakCurrent()
    }

    fun previous() {
        if (iterator == null) return
        // At the first sentence index stays 0, so previous restarts it.
        if (index > 0) index--
        _state.value = _state.value.copy(isPlaying = true)
        speakCurrent()
    }

    /**
     * Keeps the engine, so the next start reuses it without waiting for initialization.
     */
    fun stop() {
        stopEngine()
        iterator = null
        utterances.clear()
        index = 0
        _state.value = State()
    }

    /** Opens the engine's screen that installs voice data. */
    fun requestInstallVoice(context: Context) {
        val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws ActivityNotFoundException when nothing handles the intent;
        // runCatching drops it.
        runCatching { context.startActivity(intent) }
    }

    fun onCleared() {
        stop()
        // Shutting down releases the engine; a later start would create a new one.
        engine?.shutdown()
        engine = null
        engineReady = false
    }

    private fun onEngineInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            send(Event.OnError(UserException("The text-to-speech engine could not be started")))
            _state.value = State()
            return
        }
        engineReady = true
        // A missing or unsupported language is reported, but speaking still goes on below with
        // whatever voice the engine uses.
        val result = engine?.setLanguage(language)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            send(Event.OnMissingVoiceData(Language(language)))
        }
        if (_state.value.isPlaying) speakCurrent()
    }

    /** Speaks the utterance at [index]; past the last one, reading ends. */
    private fun speakCurrent() {
        val engine = engine ?: return
        if (!engineReady) return
        // utteranceAt suspends while pulling from the iterator, so it runs in a coroutine;
        // Dispatchers.Main keeps list and index on one thread.
        scope.launch(Dispatchers.Main) {
            val utterance = utteranceAt(index)
            if (utterance == null) {
                stop()
                return@launch
            }
            _state.value = _state.value.copy(playingUtterance = utterance.locator, playingWordRange = null)
            // QUEUE_FLUSH drops anything the engine still had queued; the id is the index, e.g.
            // "3" for the fourth sentence.
            engine.speak(utterance.text, TextToSpeech.QUEUE_FLUSH, null, index.toString())
        }
    }

    private suspend fun utteranceAt(index: Int): Utterance? {
        val iterator = iterator ?: return null
        // Reads content elements until the list reaches index + 1 items or the content ends,
        // skipping non-text elements and blank segments. With 3 sentences stored, index 5 and a
        // next element of 4 segments, the list grows to 7 and the sixth is returned.
        while (utterances.size <= index && iterator.hasNext()) {
            val element = iterator.next() as? Content.TextElement ?: continue
            element.segments
                .filter { it.text.isNotBlank() }
                .forEach { utterances.add(Utterance(it.text.trim(), it.locator)) }
        }
        return utterances.getOrNull(index)
    }

    private fun stopEngine() {
        if (engineReady) engine?.stop()
    }

    private fun send(event: Event) {
        // Launched so that engine callbacks on other threads never wait on the channel.
        scope.launch { eventChannel.send(event) }
    }

    /** Moves to the next utterance when one is done; engine callbacks come on other threads. */
    private inner class ProgressListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            scope.launch(Dispatchers.Main) {
                // Only the end of the current sentence advances, and only while playing; after a
                // pause or a jump to another index, a late onDone for an older id is ignored.
                if (_state.value.isPlaying && utteranceId == index.toString()) {
                    index++
                    speakCurrent()
                }
            }
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            scope.launch(Dispatchers.Main) {
                val utterance = utterances.getOrNull(index) ?: return@launch
                // Drops ranges of another utterance or offsets outside the text; for "Hello
                // world", start 6 and end 11 highlight "world".
                if (utteranceId != index.toString() || start < 0 || end > utterance.text.length || start >= end) return@launch
                _state.value = _state.value.copy(
                    playingWordRange = utterance.locator.copy(
                        text = Locator.Text(highlight = utterance.text.substring(start, end))
                    )
                )
            }
        }

        /**
         * Only the deprecated single-argument onError is overridden here.
         */
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            send(Event.OnError(UserException("The text could not be read aloud")))
        }
    }

    companion object {
        /** Null for a publication without text to read (PDF, or none open). */
        operator fun invoke(
            application: Application,
            publication: Publication,
            scope: CoroutineScope
        ): TtsViewModel? =
            if (publication.conformsTo(Publication.Profile.EPUB) && publication.content() != null)
                /**
                 * Built only for an EPUB publication that offers a content service; otherwise the
                 * caller gets null.
                 */
                TtsViewModel(application, publication, scope)
            else null
    }
}
