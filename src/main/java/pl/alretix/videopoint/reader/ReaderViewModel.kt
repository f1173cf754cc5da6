/*
 * Backs the reader screen for one publication. It exposes bookmarks, highlights and flashcard
 * decks from ReaderRepository as flows, and runs text search over the publication. Each user edit
 * launches on Dispatchers.IO, writes the local row first, and then calls
 * synchronizeReaderBookmarks or synchronizeFlashcardDecks with an action string of "get", "add",
 * "edit" or "delete". Creating the ViewModel pulls server state with "get". Search replaces the
 * shared searchIterator and invalidates the paging source, and PagingSourceListener then reads
 * pages from that iterator. Results and notifications reach the UI through four buffered
 * EventChannels.
 */
package pl.alretix.videopoint.reader

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.UserException
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchException
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.search
import org.readium.r2.shared.util.Try
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.entities.Flashcard
import pl.alretix.videopoint.db.entities.FlashcardDeckWithList
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.db.repositories.ReaderRepository
import pl.alretix.videopoint.db.repositories.VideoRepository
import pl.alretix.videopoint.reader.preferences.ReaderPreferencesViewModel
import pl.alretix.videopoint.reader.search.SearchPagingSource
import pl.alretix.videopoint.reader.tts.TtsViewModel
import pl.alretix.videopoint.utils.EventChannel
import pl.alretix.videopoint.utils.application

/**
 * readerInitData supplies the publication, troya and path; troya and readerType are the keys for
 * the bookmark, highlight and deck queries and for every sync request made here.
 */
class ReaderViewModel(
    application: Application,
    val readerInitData: ReaderInitData,
    private val videoRepository: VideoRepository,
    private val readerRepository: ReaderRepository
) : AndroidViewModel(application) {

    /**
     * Of these cases, this class itself sends only two: Failure on activityChannel when a search
     * cannot start, and StartNewSearch on searchChannel once a new search is ready for paging.
     */
    sealed class Event {
        class OpenOutlineRequested(val href: String) : Event()
        class OpenSearchRequested(val query: String? = null) : Event()
        class Failure(val error: UserException) : Event()
        object OpenFlashcardRequested : Event()
        object StartNewSearch : Event()
    }

    /**
     * BookmarkAdded is sent only after an insert returns an id other than -1. BookmarkDeleted is
     * sent after every deleteBookmarkEvent, whether or not a server delete follows.
     */
    sealed class FragmentEvent {
        object BookmarkAdded : FragmentEvent()
        object BookmarkDeleted : FragmentEvent()
        object GoBackward : FragmentEvent()
        object GoForward : FragmentEvent()
    }

    sealed class FlashcardEvent {
        class OpenFlashcardListRequested(val flashcardDeckId: Int) : FlashcardEvent()
        class OpenFlashcardStudyRequested(val flashcardDeckId: Int) : FlashcardEvent()
    }

    val singleton = Singleton.getInstance()

    val publication: Publication = readerInitData.publication
    val troya = readerInitData.troya
    val path = readerInitData.path
    /**
     * Channel.BUFFERED lets send return without waiting for a receiver until the buffer is full,
     * so events queue while nothing is collecting.
     */
    val activityChannel: EventChannel<Event> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)
    val fragmentChannel: EventChannel<FragmentEvent> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)
    /** Events for the search screen only, so that the activity does not take them. */
    val searchChannel: EventChannel<Event> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)
    val flashcardChannel: EventChannel<FlashcardEvent> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)
    /**
     * The TTS helper shares viewModelScope, so its coroutines end when this ViewModel is cleared;
     * onCleared also forwards the clear to it.
     */
    val tts = TtsViewModel(application, readerInitData.publication, viewModelScope)
    val settings = ReaderPreferencesViewModel(viewModelScope, readerInitData)
    /**
     * Built once, on first access, from the application context.
     */
    val highlightTints: Map<Int, Int> by lazy { application.buildHighlightTints() }

    /**
     * Any publication that does not conform to the EPUB profile is labelled "pdf". The label is
     * stored with each bookmark and sent in every bookmark sync, so the two types keep separate
     * bookmark lists.
     */
    val readerType = if (publication.conformsTo(Publication.Profile.EPUB)) "epub" else "pdf"

    val bookmarks: Flow<List<ReaderBookmark>> by lazy {
        readerRepository.bookmarksForTroyaReaderType(troya, readerType)
    }
    /**
     * SharingStarted.Lazily starts the repository query at the first subscriber and keeps it
     * running until viewModelScope ends. Before the first emission the value is an empty list.
     */
    val bookmarkLocations: StateFlow<List<Locator.Locations>> =
        readerRepository.bookmarkLocationsForTroyaReaderType(troya, readerType)
        .stateIn(viewModelScope, SharingStarted.Lazily, listOf())
    val highlights: Flow<List<ReaderBookmark>> by lazy {
        readerRepository.highlightsForTroya(troya)
    }
    /**
     * A null value means that no highlight is marked active.
     */
    var activeHighlightId = MutableStateFlow<Int?>(null)
    /**
     * Recomputed whenever the highlight list or the active id changes. For example, with
     * highlights 3 and 5 and active id 5, highlight 5 gets isActive true and highlight 3 gets
     * false.
     */
    val highlightDecorations: Flow<List<Decoration>> by lazy {
        combine(highlights, activeHighlightId) { highlights, activeId ->
            highlights.flatMap { it.toDecorations(activeId == it.id) }
        }
    }
    /**
     * The flashcard edit methods below read .value synchronously to find a deck's name and syncId,
     * so they see whatever this StateFlow last collected.
     */
    val flashcardDecksWithList: StateFlow<List<FlashcardDeckWithList>> = readerRepository.flashcardDecksForTroya(troya)
        .stateIn(viewModelScope, SharingStarted.Lazily, listOf())

    /**
     * Bookmarks are synced before decks, in sequence. Each sync returns at once when the device is
     * offline, no user is logged in, or troya ends with "_fragment".
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            synchronizeReaderBookmarks(action = "get")
            synchronizeFlashcardDecks(action = "get")
        }
    }

    private fun Application.buildHighlightTints(): Map<Int, Int> = HighlightTints(this)()

    override fun onCleared() {
        super.onCleared()
        tts?.onCleared()
    }

    /*
    Regular Bookmarks
     */
    fun saveBookmark(bookmark: String) = viewModelScope.launch(Dispatchers.IO) {
        // The reading position is stored through videoRepository first. The follow-up action
        // starts only after that save returns.
        videoRepository.saveBookmark(troya, bookmark)

        withContext(Dispatchers.Main) {
            onBookmarkSaved(bookmark)
        }
    }

    /**
     * The saved reading position goes to the Dart side too (reloadVideo).
     */
    private fun onBookmarkSaved(bookmark: String) =
        viewModelScope.launch(block = SaveBookmarkAction(this, bookmark))

    /**
     * An id of -1 from the repository is taken as a failed insert: no event is sent and nothing is
     * synced.
     */
    fun insertBookmark(locator: Locator, description: String? = null) = viewModelScope.launch(Dispatchers.IO) {
        val id = readerRepository.insertBookmark(troya, locator, description, readerType)
        if (id != -1) {
            fragmentChannel.send(FragmentEvent.BookmarkAdded)
            // The local id is passed so that the "add" response can write its ts and server id
            // back onto this row.
            synchronizeReaderBookmarks(id, "add", locator, description = description)
        }
    }

    /**
     * The delete is matched by locations and returns the row's syncId. A null or 0 syncId is
     * treated as never synced, so only the local row is removed.
     */
    fun deleteBookmarkEvent(locations: Locator.Locations) = viewModelScope.launch(Dispatchers.IO) {
        val syncId = readerRepository.deleteReaderBookmark(troya, readerType, locations)
        fragmentChannel.send(FragmentEvent.BookmarkDeleted)
        if (syncId != null && syncId != 0) {
            synchronizeReaderBookmarks(action = "delete", syncId = syncId)
        }
    }

    /**
     * Deletes by local id and always sends a server delete with the given syncId. It emits no
     * BookmarkDeleted event.
     */
    fun deleteReaderBookmark(id: Int, syncId: Int) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.deleteReaderBookmark(id)
        synchronizeReaderBookmarks(action = "delete", syncId = syncId)
    }

    /*
    Highlights
     */

    private fun ReaderBookmark.createDecoration(
        id: String,
        style: Decoration.Style
    ) = Decoration(
        id = "${this.id}-$id",
        locator = this.locator,
        style = style,
        extras = mapOf("id" to (this.id ?: -1))
    )

    /**
     * Always returns exactly one decoration, whose id joins the bookmark id and the kind: bookmark
     * 7 gives "7-highlight". The extras carry the numeric id, or -1 when it is null. tint!!
     * requires every highlight row to have a tint; otherwise this throws inside
     * highlightDecorations.
     */
    fun ReaderBookmark.toDecorations(isActive: Boolean): List<Decoration> =
        listOfNotNull(
            createDecoration(
                id = "highlight",
                style = Decoration.Style.Highlight(
                    tint = tint!!,
                    isActive = isActive
                )
            )
        )

    suspend fun highlightById(id: Int): ReaderBookmark? = readerRepository.getHighlightById(id)

    /**
     * Applies the same -1 rule as insertBookmark. A successful insert syncs as "add" with its tint
     * and description.
     */
    fun insertHighlight(locator: Locator, tint: Int, description: String = "") = viewModelScope.launch(Dispatchers.IO) {
        val id = readerRepository.insertHighlight(troya, tint, locator, description)
        if (id != -1) {
            synchronizeReaderBookmarks(id, "add", locator, tint, description)
        }
    }

    /**
     * Maps a null description to "", because insertHighlight takes a non-null string.
     */
    fun addHighlight(locator: Locator, tint: Int, description: String?) =
        insertHighlight(locator, tint, description ?: "")

    /**
     * The local update happens first. The "edit" response then stores its ts under the syncId
     * passed in here.
     */
    fun updateHighlight(id: Int, tint: Int, description: String, syncId: Int) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.updateHighlight(id, tint, description)
        synchronizeReaderBookmarks(id, "edit", tint = tint, description = description, syncId = syncId)
    }

    /**
     * Every call builds a new StateFlow in viewModelScope. With Lazily, each one keeps collecting
     * its repository flow until the ViewModel is cleared.
     */
    fun flashcards(deckId: Int): StateFlow<List<Flashcard>> = readerRepository.flashcardsForDeckId(deckId)
        .stateIn(viewModelScope, SharingStarted.Lazily, listOf())

    suspend fun flashcardById(id: Int): Flashcard? = readerRepository.getFlashcardForId(id)

    /*
    Flashcards
     */

    fun insertFlashcard(front: String, back: String, deckId: Int) = viewModelScope.launch(Dispatchers.IO) {
        // A single new card is not sent alone. After the insert, the deck's full current card list
        // is serialized and sent as an "edit" of the whole deck.
        val id = readerRepository.insertFlashcard(troya = this@ReaderViewModel.troya, front, back, deckId)
        if (id != -1) {
            // deckId must be in the current flashcardDecksWithList value; otherwise first throws
            // NoSuchElementException and this coroutine ends without syncing.
            val list = this@ReaderViewModel.flashcardDecksWithList.value.first { it.flashcardDeck.id == deckId }
            val listForDeckId = readerRepository.flashcardListForDeckId(deckId)
            synchronizeFlashcardDecks(list.flashcardDeck.id, "edit", list.flashcardDeck.name,
                flashcardsToJson(listForDeckId), list.flashcardDeck.syncId
            )
        }
    }

    /**
     * Uses the same whole-deck "edit" as insertFlashcard, sent after the local front, back and
     * deck change.
     */
    fun updateFlashcard(id: Int, front: String, back: String, deckId: Int) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.updateFlashcard(id, front, back, deckId)
        delay(1000)

        val list = this@ReaderViewModel.flashcardDecksWithList.value.first { it.flashcardDeck.id == deckId }
        val listForDeckId = readerRepository.flashcardListForDeckId(deckId)
        synchronizeFlashcardDecks(list.flashcardDeck.id, "edit", list.flashcardDeck.name,
            flashcardsToJson(listForDeckId), list.flashcardDeck.syncId)
    }

    /**
     * Only the learned flag changes locally; the server still receives the entire deck through an
     * "edit".
     */
    fun updateFlashcardHasLearned(id: Int, deckId: Int, hasLearned: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.updateFlashcardHasLearned(id, hasLearned)
        delay(1000)

        val list = this@ReaderViewModel.flashcardDecksWithList.value.first { it.flashcardDeck.id == deckId }
        val listForDeckId = readerRepository.flashcardListForDeckId(deckId)
        synchronizeFlashcardDecks(list.flashcardDeck.id, "edit", list.flashcardDeck.name,
            flashcardsToJson(listForDeckId), list.flashcardDeck.syncId)
    }

    fun deleteFlashcard(id: Int, deckId: Int) = viewModelScope.launch(Dispatchers.IO) {
        // The card is only marked here. The deck list read below is what decides whether the
        // server sees it as removed.
        readerRepository.deleteFlashcardSetZeroTimestamp(id)

        val list = this@ReaderViewModel.flashcardDecksWithList.value.first { it.flashcardDeck.id == deckId }
        val listForDeckId = readerRepository.flashcardListForDeckId(deckId)
        val jsonObject = synchronizeFlashcardDecks(list.flashcardDeck.id, "edit", list.flashcardDeck.name,
            flashcardsToJson(listForDeckId), list.flashcardDeck.syncId)
        // The local row was only marked by deleteFlashcardSetZeroTimestamp. It is removed only when
        // the server answers "ok". On null, failure or err_unlogged it stays marked in the
        // database.
        if (jsonObject?.get("status").toString() == "ok") {
            readerRepository.deleteFlashcard(id)
        }
    }

    /**
     * A new deck is sent with its name only and no flashcards JSON. A successful response stores
     * the server id on the local row.
     */
    fun insertFlashcardDeck(name: String) = viewModelScope.launch(Dispatchers.IO) {
        val id: Int = readerRepository.insertFlashcardDeck(troya, name)
        if (id != -1) {
            synchronizeFlashcardDecks(id, "add", name)
        }
    }

    fun updateFlashcardDeck(id: Int, name: String, syncId: Int) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.updateFlashcardDeck(id, name)
        synchronizeFlashcardDecks(id, "edit", name, syncId = syncId)

        readerRepository.updateFlashcardDeck(id, name)
        // The deck's current cards are serialized so that this "edit" carries the full list.
        val flashcardsJson = flashcardsToJson(readerRepository.flashcardListForDeckId(id))
        synchronizeFlashcardDecks(id, "edit", name, flashcardsJson, syncId)
    }

    /**
     * The local row is removed before the server delete. The delete is sent with the caller's
     * syncId whatever the local result.
     */
    fun deleteFlashcardDeck(id: Int, syncId: Int) = viewModelScope.launch(Dispatchers.IO) {
        readerRepository.deleteFlashcardDeck(id)
        synchronizeFlashcardDecks(action = "delete", syncId = syncId)
    }

    /*
    API sync
     */

    suspend fun synchronizeReaderBookmarks(
        id: Int? = null,
        action: String,
        locator: Locator? = null,
        tint: Int? = null,
        description: String? = null,
        syncId: Int? = null
    ) {
        // For "get", server notes are merged into local rows, local rows missing on the server are
        // deleted, and unsynced local rows are pushed. For "add" and "edit", the response ts and
        // server id are written back. Any exception ends the sync silently.
        try {
            val app = application.applicationContext
            // Nothing is sent when offline, with no logged-in user, or when troya ends with
            // "_fragment".
            if (!Functions.checkNetStat(app)
                || singleton.user == null
                || troya.endsWith("_fragment")) return

            // With a null locator, as in "get" and "delete", the safe call gives null and toString
            // turns it into the string "null", which is what is sent.
            val obj = Functions.readerBookmarksSync(action, singleton.user!!, troya, readerType,
                locator?.toJSON().toString(), tint, description, syncId)
            if (obj != null) {
                val status = obj["status"].toString()
                if (status == "ok") {
                    if (action == "get") {
                        // Holds the server ids already stored locally. Each id the server returns
                        // is removed from it, so the leftovers are rows the server no longer
                        // lists.
                        val syncIds = readerRepository.readerBookmarkSyncIdsForTroyaReaderType(troya, readerType)
                        obj.optJSONArray("notes")?.let {
                            for (i in 0 until it.length()) {
                                val item = it.getJSONObject(i)
                                // The locator arrives URL-encoded and HTML-escaped. URLDecoder
                                // handles the first layer and HtmlCompat.fromHtml the second
                                // before it is parsed as JSON; for example, "%7B" becomes "{" and
                                // "&quot;" becomes a double quote.
                                val decoded = URLDecoder.decode(item["locator"].toString(), Charsets.UTF_8.name())
                                // A JSON null reads as the string "null", so a note without a tint
                                // gets a null tint instead of an exception.
                                val tint = item["tint"].toString().toIntOrNull()
                                val description = item["description"].toString()
                                val type = item["type"].toString()
                                // toLong and toInt throw on non-numeric text. The outer catch then
                                // abandons the whole remaining merge, including the cleanup below.
                                val ts = item["ts"].toString().toLong()
                                val bookmarkId = item["id"].toString().toInt()
                                // Only positive server ids are checked off against local rows.
                                if (bookmarkId > 0) {
                                    syncIds.remove(bookmarkId)
                                }
                                // If Locator.fromJSON returns null, the item is skipped but its id
                                // is still checked off above.
                                Locator.fromJSON(JSONObject(HtmlCompat.fromHtml(decoded, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))?.let { locator ->
                                    readerRepository.upsertReaderBookmark(troya, locator, tint, description, type, ts, bookmarkId)
                                }
                            }
                        }
                        // Local rows whose server id was not in the response are deleted.
                        for (syncIdEntry in syncIds) {
                            readerRepository.deleteReaderBookmarkForSyncId(syncIdEntry)
                        }
                        // Rows with no server id yet are pushed one at a time with recursive "add"
                        // calls. Each response writes its ts and server id back to its row.
                        val notSyncedBookmarks = readerRepository.notSyncedReaderBookmarksForTroyaReaderType(troya, readerType)
                        for (bookmark in notSyncedBookmarks) {
                            synchronizeReaderBookmarks(bookmark.id!!, "add", bookmark.locator, bookmark.tint, bookmark.description)
                        }
                    } else {
                        if (action == "add" && id != null) {
                            // The server-assigned id from the response becomes the row's syncId.
                            readerRepository.updateReaderBookmarkTimestampSyncId(id, obj["ts"].toString().toLong(), obj["id"].toString().toInt())
                        } else if (action == "edit" && id != null && syncId != null) {
                            // An edit keeps the existing syncId and only refreshes the timestamp.
                            readerRepository.updateReaderBookmarkTimestampSyncId(id, obj["ts"].toString().toLong(), syncId)
                        }
                    }
                } else if (status == "err_unlogged") {
                    // The re-login call is posted to the main looper. Its result object carries
                    // every original argument of this sync.
                    val singleton = Singleton.getInstance()
                    Handler(Looper.getMainLooper()).post {
                        singleton.methodChannel?.invokeMethod("reLogIn", singleton.credentialsArgs, reLoginResult(singleton, this, id, action, locator, tint, description, syncId))
                    }
                }
            }
        } catch (e: Throwable) {

        }
    }

    /**
     * Has the same name as the flashcard variant below. The two overloads are told apart by
     * parameter count: eight here against seven, with Locator and tint here.
     */
    private fun reLoginResult(
        singleton: Singleton,
        viewModel: ReaderViewModel,
        id: Int?,
        action: String,
        locator: Locator?,
        tint: Int?,
        description: String?,
        syncId: Int?
    ) = SynchronizeReaderBookmarksResult(singleton, viewModel, id, action, locator, tint, description, syncId)

    /**
     * Returns the server JSON for any status, including error statuses. It returns null when the
     * request is skipped, gets no response, or throws; deleteFlashcard reads "status" from this
     * value.
     */
    suspend fun synchronizeFlashcardDecks(
        id: Int? = null,
        action: String,
        name: String? = null,
        flashcards: String? = null,
        syncId: Int? = null
    ): JSONObject? {
        try {
            val app = application.applicationContext
            if (!Functions.checkNetStat(app)
                || singleton.user == null
                || troya.endsWith("_fragment")) return null

            val obj = Functions.flashcardDecksSync(action, singleton.user!!, troya, name, flashcards, syncId) ?: return null
            val status = obj["status"].toString()
            when (status) {
                "ok" -> {
                    if (action == "get") {
                        // Uses the same leftover mechanism as the bookmark sync: ids that the
                        // server does not return are deleted locally afterwards.
                        val syncIds = readerRepository.flashcardDeckSyncIdsForTroya(troya)
                        obj.optJSONArray("decks")?.let {
                            for (i in 0 until it.length()) {
                                val item = it.getJSONObject(i)
                                // The flashcards payload is URL-decoded and then HTML-unescaped,
                                // like bookmark locators, before it is parsed as JSON.
                                val decoded = URLDecoder.decode(item["flashcards"].toString(), Charsets.UTF_8.name())
                                @Suppress("NAME_SHADOWING") val name = item["name"].toString()
                                @Suppress("NAME_SHADOWING") val ts = item["ts"].toString().toLong()
                                @Suppress("NAME_SHADOWING") val id = item["id"].toString().toInt()

                                val fromHtml = HtmlCompat.fromHtml(decoded, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                                if (id > 0) {
                                    syncIds.remove(id)
                                }

                                // Returns the local deck id. A null result skips the card merge
                                // for this deck, but the deck's id is still checked off.
                                val insertedId = readerRepository.upsertFlashcardDeck(troya, name, ts, id)
                                if (insertedId != null) {
                                    // Holds the hash codes of cards already in the local deck. A
                                    // server card whose hash is in this set is upserted and
                                    // removed from the set; an unknown hash is inserted. Whatever
                                    // stays in the set exists only locally.
                                    val localHashcodes = readerRepository
                                        .flashcardHashCodesForDeckId(insertedId)
                                    val flashcardsArray = JSONObject(fromHtml).optJSONArray("flashcards")
                                    flashcardsArray?.let { mArray ->
                                        for (x in 0 until mArray.length()) {
                                            val flashcard = mArray.getJSONObject(x)
                                            val front = flashcard["front_text"].toString()
                                            val back = flashcard["back_text"].toString()
                                            // toBooleanStrictOrNull accepts only "true" or
                                            // "false"; any other value, including "null", counts
                                            // as not learned.
                                            val hasLearned = flashcard["has_learned"].toString().toBooleanStrictOrNull() ?: false
                                            val fcTs = flashcard["ts"].toString().toLong()
                                            val hashCode = flashcard["hash_code"].toString().toInt()

                                            if (localHashcodes.contains(hashCode)) {
                                                readerRepository.upsertFlashcard(troya, front, back, insertedId, hasLearned, fcTs, hashCode)
                                                localHashcodes.remove(hashCode)
                                            } else {
                                                readerRepository.insertFlashcard(troya, front, back, insertedId, hasLearned, fcTs, hashCode)
                                            }
                                        }
                                    }
                                    // Iterate over a copy, entries are removed from the list inside the loop
                                    for (hashCode in localHashcodes.toList()) {
                                        // A leftover local card older than the server deck's ts is
                                        // treated as removed on the server and deleted. For
                                        // example, with deck ts 2000, a card with ts 1500 is
                                        // deleted, while a card with ts 2500 is kept and sent
                                        // back. fc.timestamp!! requires the card to have a
                                        // timestamp.
                                        val fc = readerRepository.getFlashcardForHashCode(hashCode)
                                        if (fc != null && ts > fc.timestamp!!) {
                                            localHashcodes.remove(hashCode)
                                            readerRepository.deleteFlashcard(fc.id!!)
                                        }
                                    }
                                    readerRepository.deleteFlashcardsWithTimestampWithDeckId(insertedId)
                                    // Flashcards that exist only locally are sent back to the server
                                    if (localHashcodes.isNotEmpty()) {
                                        // When local-only cards remain, the whole deck is re-sent
                                        // as an "edit" so the server receives them.
                                        val deck = readerRepository.getFlashcardDeckForId(insertedId)
                                        if (deck != null) {
                                            val flashcardList = readerRepository.flashcardListForDeckId(insertedId)
                                            synchronizeFlashcardDecks(deck.id, "edit", deck.name, flashcardsToJson(flashcardList), deck.syncId)
                                        }
                                    }
                                }
                            }
                        }
                        // Decks whose server id was not returned are deleted locally.
                        for (syncIdEntry in syncIds) {
                            readerRepository.deleteFlashcardDeckForSyncId(syncIdEntry)
                        }
                        val notSyncedFlashcardDecks = readerRepository.notSyncedFlashcardDecksForTroya(troya)
                        for (deck in notSyncedFlashcardDecks) {
                            val flashcardList = readerRepository.flashcardListForDeckId(deck.id!!)
                            // Unsynced decks are sent as "add" without a syncId. The response id
                            // is stored through the "add" branch below.
                            synchronizeFlashcardDecks(deck.id, "add", deck.name, flashcardsToJson(flashcardList))
                        }
                    } else {
                        if (action == "add" && id != null) {
                            readerRepository.updateFlashcardDeckTimestampSyncId(id, obj["ts"].toString().toLong(), obj["id"].toString().toInt())
                        } else if (action == "edit" && id != null && syncId != null) {
                            readerRepository.updateFlashcardDeckTimestampSyncId(id, obj["ts"].toString().toLong(), syncId)
                        }
                    }
                }
                "err_unlogged" -> {
                    // As in the bookmark sync, re-login is posted to the main looper with every
                    // original argument of this call.
                    val singleton = Singleton.getInstance()
                    Handler(Looper.getMainLooper()).post {
                        singleton.methodChannel?.invokeMethod("reLogIn", singleton.credentialsArgs, reLoginResult(singleton, this, id, action, name, flashcards, syncId))
                    }
                }
            }
            // The object is returned even for "err_unlogged" or unknown statuses, so callers must
            // check "status" themselves.
            return obj
        } catch (e: Throwable) {
            return null
        }
    }

    private fun reLoginResult(
        singleton: Singleton,
        viewModel: ReaderViewModel,
        id: Int?,
        action: String,
        name: String?,
        flashcards: String?,
        syncId: Int?
    ) = SynchronizeFlashcardDecksResult(singleton, viewModel, id, action, name, flashcards, syncId)

    /**
     * Builds the same keys that the "get" merge parses, so a deck sent here reads back correctly.
     * Every value becomes a string: a learned card with ts 1700 gives "has_learned":"true" and
     * "ts":"1700".
     */
    private fun flashcardsToJson(flashcards: List<Flashcard>): String {
        return JSONObject(
            mapOf(
                "flashcards" to JSONArray(flashcards.map { flashcard ->
                    mapOf(
                        "front_text" to flashcard.front,
                        "back_text" to flashcard.back,
                        "has_learned" to flashcard.hasLearned.toString(),
                        "ts" to flashcard.timestamp.toString(),
                        "hash_code" to flashcard.hash.toString()
                    )
                })
            )
        ).toString()
    }

    /*
    Search
     */

    private val _searchLocators = MutableStateFlow<List<Locator>>(emptyList())

    /**
     * Only one search coroutine is tracked. Starting a different query or cancelling the search
     * cancels it.
     */
    private var currentSearchJob: Job? = null
    /**
     * Compared in search so that repeating the last query does nothing.
     */
    private var lastSearchQuery: String? = null
    /**
     * Shared with PagingSourceListener. It is closed before being replaced or cleared.
     */
    private var searchIterator: SearchIterator? = null
    /**
     * Each invalidate makes the Pager build a fresh SearchPagingSource, which reads from whatever
     * searchIterator holds at that moment.
     */
    private val pagingSourceFactory = InvalidatingPagingSourceFactory { SearchPagingSource(
        PagingSourceListener()
    ) }
    /**
     * Pages of 20 are requested. cachedIn keeps the loaded pages in viewModelScope, so new
     * collectors reuse them.
     */
    val searchResult: Flow<PagingData<Locator>> =
        Pager(PagingConfig(pageSize = 20), pagingSourceFactory = pagingSourceFactory)
            .flow
            .cachedIn(viewModelScope)

    fun search(query: String?) {
        // The running job is cancelled for a query that differs from the last one started; a new
        // search starts only if it is also non-empty.
        if (query != lastSearchQuery) {
            currentSearchJob?.cancel()
            if (!query.isNullOrEmpty()) {
                currentSearchJob = viewModelScope.launch {
                    lastSearchQuery = query
                    // Clears the locators gathered by the previous search before the new one
                    // starts paging.
                    _searchLocators.value = emptyList()
                    val sr = publication.search(query)

                    // On failure a Failure event is sent, and getOrNull leaves searchIterator
                    // null, so paging receives Try.success(null) and shows no results.
                    if (sr.isFailure) {
                        activityChannel.send(Event.Failure(sr.exceptionOrNull()!!))
                    }
                    searchIterator?.close()
                    searchIterator = sr.getOrNull()

                    // The paging source is invalidated before StartNewSearch is sent, so the
                    // search screen reloads against the new iterator.
                    pagingSourceFactory.invalidate()
                    searchChannel.send(Event.StartNewSearch)
                }
            }
        }
    }

    fun clearSearchLocators() = viewModelScope.launch {
        _searchLocators.value = emptyList()
    }

    /**
     * Resetting lastSearchQuery to null lets the same query be searched again later. Invalidating
     * with a null iterator makes paging come back empty.
     */
    fun cancelSearch() = viewModelScope.launch {
        currentSearchJob?.cancel()
        searchIterator?.close()
        searchIterator = null
        lastSearchQuery = null
        pagingSourceFactory.invalidate()
    }

    /**
     * A read-only view of every locator gathered across the pages loaded so far.
     */
    val searchLocators: StateFlow<List<Locator>> get() = _searchLocators

    /**
     * Being an inner class, it always reads the current searchIterator. Each next call advances
     * that iterator and appends successful results, so pages of 3 and 2 locators leave 5 in
     * searchLocators. With no iterator it returns success(null).
     */
    inner class PagingSourceListener : SearchPagingSource.Listener {

        override suspend fun next(): Try<LocatorCollection?, SearchException> {
            return searchIterator
                ?.let { iterator ->
                    iterator.next().onSuccess { results ->
                        _searchLocators.value += results?.locators ?: emptyList()
                    }
                }
                ?: Try.success(null)
        }
    }

    /**
     * Wires the App's repositories into the ViewModel along with the reader data for
     * arguments.troya.
     */
    class Factory(
        private val application: App,
        private val arguments: ReaderActivityContract.Arguments
    ) :
        ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ReaderViewModel(
                application,
                readerInitData = try {
                    // checkNotNull turns a missing entry into IllegalStateException. That
                    // exception, like any other from the lookup, falls through to
                    // EmptyReaderInitData built from the arguments' troya and path.
                    checkNotNull(application.readerInitRepository.get(arguments.troya))
                } catch (e: Exception) {
                    EmptyReaderInitData(arguments.troya, arguments.path)
                },
                application.videoRepository,
                application.readerRepository
            ) as T
        }
    }
}
