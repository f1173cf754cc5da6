package pl.alretix.videopoint.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.db.insertRow
import pl.alretix.videopoint.reader.ReaderActivity
import pl.alretix.videopoint.reader.ReaderTest
import pl.alretix.videopoint.reader.ReaderViewModel
import stubs.api.ApiStandIn

/**
 * The reader's sync with the API (job 14) against the API stand-in: a user in Room, `flutter.onlineSync`
 * on, the network up, and the reader opened as [ReaderTest] opens it. "Another device" is the same user
 * on a fresh database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class ReaderSyncTest {

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val kit = ReaderTest()

    /** The Dart side: reLogIn answers the control the server knows now. */
    private val dart = BinaryMessenger().apply {
        setDartHandler(Consts.METHOD_CHANNEL) { call, result ->
            if (call.method == Consts.METHOD_RE_LOG_IN) result.success(ApiStandIn.users[LOGIN]) else result.notImplemented()
        }
    }

    @Before
    fun setUp() {
        ApiStandIn.start(File(app.filesDir, "api"), mapOf(LOGIN to CONTROL))
        device()
    }

    /** The database is closed and forgotten, as the next test's App has to open its own file. */
    @After
    fun tearDown() {
        ApiStandIn.stop()
        closeDatabase()
    }

    private fun closeDatabase() {
        val instance = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as VideopointDatabase?)?.close()
        instance.set(null, null)
    }

    /** A device with the user logged in on the Dart side; the user taken as MainActivity's openBook takes it. */
    private fun device() {
        kit.setUp()
        Singleton.getInstance().methodChannel = MethodChannel(dart, Consts.METHOD_CHANNEL)
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.onlineSync", true).commit()
        online(true)
        VideopointDatabase.getDatabase(app).insertRow("user", "id" to 1, "login" to LOGIN, "hash" to "hash", "control" to CONTROL)
        Singleton.getInstance().user = runBlocking { app.userRepository.getUser() }
    }

    /** The same user on another device: the reader closed, a fresh database, the reader opened again. */
    private fun otherDevice(reader: ActivityController<ReaderActivity>): ActivityController<ReaderActivity> {
        reader.pause().stop().destroy()
        closeDatabase()
        assertTrue(app.deleteDatabase("videopoint"))
        device()
        return open()
    }

    private fun online(internet: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun open(): ActivityController<ReaderActivity> {
        app.readerInitRepository.close(TROYA)
        return kit.openBook(TROYA, kit.writeEpub().path)
    }

    private val ActivityController<ReaderActivity>.viewModel: ReaderViewModel get() = with(kit) { fragment.viewModel }

    /** Selects [words] in the page and saves them as a highlight with [note], from the selection's popup. */
    private fun ActivityController<ReaderActivity>.highlight(words: String, note: String) = with(kit) {
        val text = epubText(this@highlight).text as Spannable
        Selection.setSelection(text, text.indexOf(words), text.indexOf(words) + words.length)
        pause().resume()
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.add_edit_note).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edit_text) != null }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.edit_text).text = note
        // The time to type it: the dialog asks for the keyboard 200 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive).performClick()
    }

    private fun ActivityController<ReaderActivity>.highlights() = runBlocking { viewModel.highlights.first() }

    private fun ActivityController<ReaderActivity>.bookmarks() = runBlocking { viewModel.bookmarks.first() }

    /** The decks as the flashcards screen lists them (it collects them while it is open). */
    private fun ActivityController<ReaderActivity>.decks() = viewModel.flashcardDecksWithList.value

    private fun ActivityController<ReaderActivity>.showDecks() =
        viewModel.viewModelScope.launch { viewModel.flashcardDecksWithList.collect {} }

    @Test
    fun highlightReachesTheServerAndComesBackOnAnotherDevice() {
        val reader = open()
        reader.highlight("river runs", "rivers & mills + more")
        kit.waitUntil { reader.highlights().singleOrNull()?.syncId?.let { it != 0 } == true }
        val made = reader.highlights().single()

        val other = otherDevice(reader)
        kit.waitUntil { other.highlights().isNotEmpty() }
        val back = other.highlights().single()
        assertEquals(made.syncId, back.syncId)
        assertEquals(made.tint, back.tint)
        assertEquals("rivers & mills + more", back.description)
        assertEquals("river runs", back.locator.text.highlight)
        assertEquals(made.locator.locations.position, back.locator.locations.position)
    }

    @Test
    fun deckWithCardsReachesTheServerAndComesBackOnAnotherDevice() {
        val reader = open()
        reader.showDecks()
        val made = reader.viewModel.insertFlashcardDeck("Rivers & Mills + Lakes")
        kit.waitUntil { made.isCompleted }
        kit.waitUntil { reader.decks().singleOrNull()?.flashcardDeck?.syncId?.let { it != 0 } == true }
        val (deckId, syncId) = reader.decks().single().flashcardDeck.let { it.id!! to it.syncId }
        val first = reader.viewModel.insertFlashcard("river", "rzeka", deckId)
        kit.waitUntil { first.isCompleted }
        // A card's hash code is the second it was made in: the second card is made a second later.
        Thread.sleep(1_000)
        val second = reader.viewModel.insertFlashcard("mill", "młyn", deckId)
        kit.waitUntil { second.isCompleted }

        val other = otherDevice(reader)
        other.showDecks()
        kit.waitUntil { other.decks().singleOrNull()?.flashcards?.size == 2 }
        val deck = other.decks().single()
        assertEquals("Rivers & Mills + Lakes", deck.flashcardDeck.name)
        assertEquals(syncId, deck.flashcardDeck.syncId)
        assertEquals(setOf("river" to "rzeka", "mill" to "młyn"), deck.flashcards.map { it.front to it.back }.toSet())
    }

    @Test
    fun positionInAChapterTitledWithAmpersandAndPlusIsOfferedOnAnotherDevice() {
        // The reading position another device sent on close, in a chapter titled with '&' and '+'.
        val at = Locator("/OEBPS/ch2.xhtml", "application/xhtml+xml", "Ice & Snow + Rain",
            Locator.Locations(progression = 0.0, position = 3, totalProgression = 0.5))
        Functions.syncBookmark(app, "set", TROYA, "epub${at.toJSON()}")

        val reader = open()
        kit.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.ebook_server_bookmark, 1, 3, 3), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        kit.waitUntil { with(kit) { reader.fragment }.navigator.currentLocator.value.href == at.href }
    }

    @Test
    fun staleControlGetsANewOneFromDartAndTheSyncRunsAgain() {
        // A highlight another device of the user left on the server.
        val user = Singleton.getInstance().user!!
        val locator = Locator("/OEBPS/ch1.xhtml", "application/xhtml+xml", text = Locator.Text(highlight = "old mill"))
        assertEquals("ok", Functions.readerBookmarksSync("add", user, TROYA, "epub", locator.toJSON().toString(), 0xFFFF00, "mill")?.getString("status"))
        // The server has since given the user a new control; the one in Room is stale.
        ApiStandIn.users[LOGIN] = RENEWED

        val reader = open()
        kit.waitUntil { reader.highlights().isNotEmpty() }
        assertEquals("old mill", reader.highlights().single().locator.text.highlight)
        assertEquals(RENEWED, Singleton.getInstance().user?.control)
        val reLogIn = dart.sentToDart.first { it.second.method == Consts.METHOD_RE_LOG_IN }.second.arguments as Map<*, *>
        assertEquals(LOGIN, reLogIn["login"])
    }

    @Test
    fun getMergeKeepsUnsyncedRowsAndTakesServerEditsOfPlainBookmarks() {
        // Online: a plain bookmark (no tint) from the toolbar reaches the server.
        val reader = open()
        with(kit) { reader.menu(R.id.action_bookmark) }
        kit.waitUntil { reader.bookmarks().singleOrNull()?.syncId?.let { it != 0 } == true }
        val bookmark = reader.bookmarks().single()
        // Offline: a highlight and a deck are kept only here (sync id 0).
        online(false)
        reader.highlight("river runs", "offline")
        reader.showDecks()
        reader.viewModel.insertFlashcardDeck("Offline")
        kit.waitUntil { reader.highlights().size == 1 && reader.decks().size == 1 }
        assertEquals(0, reader.highlights().single().syncId)
        assertEquals(0, reader.decks().single().flashcardDeck.syncId)
        // Another device renames the bookmark on the server, a second later (server times are seconds).
        Thread.sleep(1_000)
        val edit = Functions.readerBookmarksSync("edit", Singleton.getInstance().user!!, TROYA, "epub", description = "at the mill", syncId = bookmark.syncId)
        assertEquals("ok", edit?.getString("status"))

        // Online again, the reader's get: the edit is taken, and the rows made offline stay and are sent.
        online(true)
        reader.pause().stop().destroy()
        val again = open()
        again.showDecks()
        kit.waitUntil { again.bookmarks().singleOrNull()?.description == "at the mill" }
        assertNull(again.bookmarks().single().tint)
        kit.waitUntil { again.highlights().singleOrNull()?.syncId?.let { it != 0 } == true }
        kit.waitUntil { again.decks().singleOrNull()?.flashcardDeck?.syncId?.let { it != 0 } == true }
        assertEquals("offline", again.highlights().single().description)
    }

    private companion object {
        const val TROYA = "book"
        const val LOGIN = "jan"
        const val CONTROL = "0123456789abcdef0123456789abcdef"
        const val RENEWED = "fedcba9876543210fedcba9876543210"
    }
}
