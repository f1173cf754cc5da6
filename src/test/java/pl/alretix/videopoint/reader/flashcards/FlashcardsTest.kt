/*
 * Robolectric tests that drive the EPUB reader's flashcards through its views and check the
 * outcome in the Room tables with raw SQL. Each test opens a book through the shared `ReaderTest`
 * kit, then works the screens with small helpers: a toolbar item, a popup menu item, or the newest
 * dialog filled in and confirmed. After each action the test waits until both the screen and the
 * database show the expected state. The `studyDeck` helper inserts a deck straight into the
 * repository, opens its study screen and stores the reader in `studyReader`, so that field can
 * only be read after `studyDeck` has run.
 */
package pl.alretix.videopoint.reader.flashcards

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.db.entities.User
import pl.alretix.videopoint.reader.ReaderActivity
import pl.alretix.videopoint.reader.ReaderTest
import stubs.api.ApiStandIn

/**
 * Flashcards (job 13) from the EPUB reader, opened as [ReaderTest] opens it: its toolbar's
 * flashcards item and the selection menu's "add flashcard".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class FlashcardsTest {

    private val application get() = RuntimeEnvironment.getApplication() as App
    /**
     * Supplies `setUp`, `openBook`, `writeEpub`, `menu`, `waitUntil`, `epubText` and `fragment`,
     * which the tests call through `with(kit)`.
     */
    private val kit = ReaderTest()

    @Before
    fun setUp() = kit.setUp()

    @After
    fun tearDown() = ApiStandIn.stop()

    /** Rows of [sql] in Room, each as its columns' text. */
    private fun rows(sql: String): List<List<String?>> =
        VideopointDatabase.getDatabase(application).openHelper.readableDatabase.query(sql).use { c ->
            List(c.count) { c.moveToPosition(it); List(c.columnCount) { i -> c.getString(i) } }
        }

    /**
     * Looks the tag up in two steps: first the flashcards host fragment in the activity, then the
     * child fragment inside it. It returns null while either one is absent.
     */
    private fun ActivityController<ReaderActivity>.flashcards(tag: String): Fragment? =
        get().supportFragmentManager.findFragmentByTag(ReaderActivity.FLASHCARD_FRAGMENT_TAG)
            ?.childFragmentManager?.findFragmentByTag(tag)

    /** Opens the flashcards from the reader's toolbar; the decks' list with [rows] rows. */
    private fun ActivityController<ReaderActivity>.openDecks(rows: Int): RecyclerView = with(kit) {
        menu(R.id.action_flashcards)
        waitUntil { flashcards(FlashcardFragment.FLASHCARD_DECK_FRAGMENT_TAG)?.isResumed == true }
        val recycler = flashcards(FlashcardFragment.FLASHCARD_DECK_FRAGMENT_TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.flashcard_deck_recycler)
        // With zero rows no view holder can exist, so only the count is checked. Otherwise it also
        // waits for row 0 to be laid out, so that `row(0)` in the caller does not hit a null.
        waitUntil { recycler.adapter!!.itemCount == rows && (rows == 0 || recycler.findViewHolderForAdapterPosition(0) != null) }
        recycler
    }

    private fun Fragment.toolbarItem(id: Int) {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        // Idling the main looper runs the work the menu action posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The item [id] of the popup menu that [view] opens. */
    private fun popupItem(view: View, id: Int, longClick: Boolean = false) {
        if (longClick) view.performLongClick() else view.performClick()
        // Takes the most recently shown popup, so the click above must be the one that opened it.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dialog shown last, once it holds [id]: [texts] typed in, then saved. */
    private fun fillDialog(id: Int, vararg texts: Pair<Int, String>): android.app.Dialog {
        // Waits until a dialog containing the view `id` is showing, rather than any dialog, so an
        // older dialog is never filled in.
        kit.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        val dialog = ShadowDialog.getLatestDialog()
        texts.forEach { (field, text) -> dialog.findViewById<TextView>(field).text = text }
        // Confirms through the dialog's `positive` view; the returned dialog is not used by the
        // current callers.
        dialog.findViewById<View>(R.id.positive).performClick()
        return dialog
    }

    /**
     * Expects the row to be laid out already; an unbound position throws on `!!`.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun deckIsCreatedRenamedAndDeleted() = with(kit) {
        val reader = openBook("book", writeEpub().path)
        val decks = reader.openDecks(0)

        reader.flashcards(FlashcardFragment.FLASHCARD_DECK_FRAGMENT_TAG)!!.toolbarItem(R.id.action_add)
        fillDialog(R.id.edit_text, R.id.edit_text to " Rivers ")
        // The name was typed with spaces around it and is read back as "Rivers". The second column
        // holds "book", the same value that was passed to `openBook`.
        waitUntil { rows("SELECT name, troya FROM flashcard_decks") == listOf(listOf("Rivers", "book")) }
        // The row may appear after the database write, so the test waits for its view holder
        // before reading it.
        waitUntil { decks.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Rivers", decks.row(0).findViewById<TextView>(R.id.name).text.toString())
        // A new deck shows the zero form of the flashcards plural.
        assertEquals(application.resources.getQuantityString(R.plurals.flashcards, 0, 0), decks.row(0).findViewById<TextView>(R.id.count).text)

        // Renamed from its row's menu: the dialog starts from the old name.
        popupItem(decks.row(0).findViewById(R.id.overflow), R.id.action_edit)
        // The new name is typed only after the dialog shows the old one, so a late prefill cannot
        // replace the typed text.
        kit.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.edit_text)?.text?.toString() == "Rivers" }
        fillDialog(R.id.edit_text, R.id.edit_text to "Mills")
        waitUntil { rows("SELECT name FROM flashcard_decks") == listOf(listOf("Mills")) }
        waitUntil { decks.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString() == "Mills" }

        popupItem(decks.row(0).findViewById(R.id.overflow), R.id.action_delete)
        // Both the table and the adapter have to be empty; either one alone could still be
        // catching up.
        waitUntil { rows("SELECT id FROM flashcard_decks").isEmpty() && decks.adapter!!.itemCount == 0 }
    }

    @Test
    fun cardIsAddedFromASelectionAndByHandEditedAndDeleted() = with(kit) {
        // A logged-in reader, online: a card's deletion is finished once the server has the deck
        // without it.
        val network = application.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so the app sees itself as online.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        ApiStandIn.start(File(application.filesDir, "api"), mapOf("reader" to "c0ntrol"))
        Singleton.getInstance().user = User(login = "reader", control = "c0ntrol")
        val reader = openBook("book", writeEpub().path)
        reader.fragment.viewModel.insertFlashcardDeck("Words")
        // The test waits until the deck is marked synced before any card is added.
        waitUntil { rows("SELECT synced FROM flashcard_decks") == listOf(listOf("1")) }

        // From a selection: the dialog has it as the front, and the deck there is.
        val text = epubText(reader)
        val start = text.text.indexOf("river")
        // For example, if "river" starts at 4, the selection covers 4 to 14, which is the ten
        // characters of "river runs".
        Selection.setSelection(text.text as Spannable, start, start + "river runs".length)
        // The activity is paused and resumed after the selection is set, and the test then waits
        // for the selection popup window.
        reader.pause().resume()
        waitUntil { shadowOf(application).latestPopupWindow?.isShowing == true }
        popupItem(shadowOf(application).latestPopupWindow.contentView.findViewById(R.id.overflow), R.id.action_add_flashcard)
        waitUntil {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.edit_text_front)?.text?.toString() == "river runs" &&
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.flashcard_deck).text.toString() == "Words"
        }
        // Only the back is typed; the front comes from the selection, as checked just above.
        fillDialog(R.id.edit_text_back, R.id.edit_text_back to "rzeka płynie")
        waitUntil { rows("SELECT front, back FROM flashcards") == listOf(listOf("river runs", "rzeka płynie")) }

        // By hand, in the deck's list.
        reader.openDecks(1).row(0).performClick()
        // Clicking a deck row opens that deck's card list in the list fragment.
        waitUntil { reader.flashcards(FlashcardFragment.FLASHCARD_LIST_FRAGMENT_TAG)?.isResumed == true }
        val list = reader.flashcards(FlashcardFragment.FLASHCARD_LIST_FRAGMENT_TAG)!!
        list.toolbarItem(R.id.action_add)
        fillDialog(R.id.edit_text_front, R.id.edit_text_front to "mill", R.id.edit_text_back to "młyn")
        val cards = list.requireView().findViewById<RecyclerView>(R.id.flashcard_recycler)
        // Two cards: the one from the selection and the one added by hand. The new card "mill" is
        // listed first, at row 0.
        waitUntil { cards.adapter!!.itemCount == 2 && cards.findViewHolderForAdapterPosition(0) != null }
        assertEquals("mill", cards.row(0).findViewById<TextView>(R.id.flashcard_front).text.toString())

        // Edited from its long-press menu: the dialog starts from the card.
        popupItem(cards.row(0), R.id.action_edit, longClick = true)
        // As with renaming, the test waits for the card's current back before typing a new one.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.edit_text_back)?.text?.toString() == "młyn" }
        fillDialog(R.id.edit_text_back, R.id.edit_text_back to "młyn wodny")
        waitUntil { rows("SELECT back FROM flashcards WHERE front = 'mill'") == listOf(listOf("młyn wodny")) }

        // Deleted (the first card, whose id is the deck's): that card goes, the deck and the other
        // card stay.
        assertEquals(rows("SELECT id FROM flashcard_decks"), rows("SELECT id FROM flashcards WHERE front = 'river runs'"))
        // Row 1 is "river runs", since row 0 was shown to be "mill". This is the card whose id
        // equals the deck's id.
        popupItem(cards.row(1), R.id.action_delete, longClick = true)
        waitUntil { rows("SELECT front FROM flashcards") == listOf(listOf("mill")) && cards.adapter!!.itemCount == 1 }
        // Cursor values are read as text, so the flag reads as "0". The deck is still there and
        // not marked deleted.
        assertEquals(listOf(listOf("Words", "0")), rows("SELECT name, hasDeletedTimestamp FROM flashcard_decks"))

        // Back: from the card list to the deck list, then from there to the page.
        reader.get().onBackPressedDispatcher.onBackPressed()
        // The first back press closes only the card list and leaves the deck list resumed.
        waitUntil { reader.flashcards(FlashcardFragment.FLASHCARD_LIST_FRAGMENT_TAG) == null }
        assertTrue(reader.flashcards(FlashcardFragment.FLASHCARD_DECK_FRAGMENT_TAG)!!.isResumed)
        reader.get().onBackPressedDispatcher.onBackPressed()
        // The second back press removes the whole flashcards host, and the reader page stays open
        // and visible.
        waitUntil { reader.get().supportFragmentManager.findFragmentByTag(ReaderActivity.FLASHCARD_FRAGMENT_TAG) == null }
        assertTrue(reader.fragment.isVisible && !reader.get().isFinishing)
    }

    /** The reader that [studyDeck] opened. */
    private lateinit var studyReader: ActivityController<ReaderActivity>

    /**
     * A deck "Words" of [fronts] (backs: the fronts upper-case), then its study screen, opened from
     * the deck's menu.
     */
    private fun studyDeck(vararg fronts: String): Fragment = with(kit) {
        runBlocking {
            // The deck and its cards are written through the repository, without any UI, before
            // the book is opened.
            val deckId = application.readerRepository.insertFlashcardDeck("book", "Words")
            // Each back is its front in upper case, for example "river" gets "RIVER", which lets
            // tests check the back without knowing the order of the cards.
            fronts.forEach { application.readerRepository.insertFlashcard("book", it, it.uppercase(), deckId) }
        }
        val reader = openBook("book", writeEpub().path).also { studyReader = it }
        // Study mode is started from the deck row's overflow menu, not by clicking the row.
        popupItem(reader.openDecks(1).row(0).findViewById(R.id.overflow), R.id.action_study_mode)
        waitUntil { reader.flashcards(FlashcardFragment.FLASHCARD_STUDY_FRAGMENT_TAG)?.isResumed == true }
        reader.flashcards(FlashcardFragment.FLASHCARD_STUDY_FRAGMENT_TAG)!!
    }

    /** The study page shown, once its card (or summary) is loaded. */
    private fun Fragment.page(): Fragment {
        var page: Fragment? = null
        kit.waitUntil {
            // The result is kept in `page` so the fragment found by the last successful check is
            // the one returned.
            page = childFragmentManager.fragments.firstOrNull { it.isResumed && it.view != null }
            // A card page counts as loaded only once its front text is filled in; the summary page
            // counts as soon as it is resumed.
            page is FlashcardSummaryFragment || page?.requireView()?.findViewById<TextView>(R.id.flashcard_front_text)?.text?.isNotEmpty() == true
        }
        return page!!
    }

    @Test
    fun studyFlipsACardAndRecordsLearnedYesNo() {
        val study = studyDeck("river", "mill")
        val card = study.page().requireView()
        // The order of the cards is not fixed, so the front is read from whichever card is shown
        // first.
        val front = card.findViewById<TextView>(R.id.flashcard_front_text).text.toString()
        assertEquals(front.uppercase(), card.findViewById<TextView>(R.id.flashcard_back_text).text.toString())

        // One face is shown; a tap on "flip" turns the card to the other.
        val faces = { listOf(card.findViewById<View>(R.id.flashcard_front).alpha, card.findViewById<View>(R.id.flashcard_back).alpha) }
        val before = faces()
        // Either face may be up at the start, so both alpha pairs are accepted, and after the flip
        // the opposite pair is expected.
        assertTrue(before == listOf(1f, 0f) || before == listOf(0f, 1f))
        card.findViewById<View>(R.id.reverse).performClick()
        kit.waitUntil { faces() == before.reversed() }

        card.findViewById<View>(R.id.yes).performClick()
        // The front is placed straight into the SQL; it is one of the plain words passed to
        // `studyDeck`.
        kit.waitUntil { rows("SELECT has_learned FROM flashcards WHERE front = '$front'") == listOf(listOf("1")) }
        // Tapping "no" after "yes" sets the same card's flag back to 0.
        card.findViewById<View>(R.id.no).performClick()
        kit.waitUntil { rows("SELECT has_learned FROM flashcards WHERE front = '$front'") == listOf(listOf("0")) }
    }

    @Test
    fun summaryShowsLearnedOfAllAndRepeatOrShuffleStartAgain() {
        val study = studyDeck("river", "mill", "gate")
        val view = study.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.study_pager)
        val position = view.findViewById<TextView>(R.id.position)
        // Three clicks on next go from the first of three cards to the fourth page, which is the
        // summary.
        val toSummary = {
            repeat(3) { view.findViewById<View>(R.id.next_card).performClick() }
            kit.waitUntil { study.page() is FlashcardSummaryFragment }
            study.page() as FlashcardSummaryFragment
        }

        // The first card learned, the others passed over: 1 of 3.
        study.page().requireView().findViewById<View>(R.id.yes).performClick()
        var summary = toSummary()
        // Three cards plus the summary make four pages, so the summary reads 4/4.
        assertEquals("4/4", position.text.toString())
        // Only the first card was marked learned, so the summary shows 1 learned out of 3 cards.
        kit.waitUntil { summary.requireView().findViewById<TextView>(R.id.result).text.toString() == "1" }
        assertEquals("3", summary.requireView().findViewById<TextView>(R.id.all).text.toString())

        // Repeat: the same cards from the first.
        val cards = pager.adapter
        summary.requireView().findViewById<View>(R.id.repeat).performClick()
        kit.waitUntil { pager.currentItem == 0 && study.page() !is FlashcardSummaryFragment }
        // Repeat keeps the same adapter and goes back to page 0.
        assertSame(cards, pager.adapter)
        assertEquals("1/4", position.text.toString())
        assertTrue(view.findViewById<View>(R.id.navigation_layout).isShown)

        // Shuffle: the cards dealt again, from the first.
        summary = toSummary()
        summary.requireView().findViewById<View>(R.id.shuffle).performClick()
        kit.waitUntil { pager.currentItem == 0 && study.page() !is FlashcardSummaryFragment }
        // Shuffle puts in a new adapter that still has four pages: three cards and the summary.
        assertNotSame(cards, pager.adapter)
        assertEquals(4, pager.adapter!!.itemCount)
        assertEquals("1/4", position.text.toString())
    }

    @Test
    fun summaryMadeAgainAfterRotationStillCloses() {
        val study = studyDeck("river")
        val reader = studyReader
        // With a single card, one click on next reaches the summary.
        study.requireView().findViewById<View>(R.id.next_card).performClick()
        kit.waitUntil { study.page() is FlashcardSummaryFragment }

        // Recreating the activity rebuilds its fragments, so the study fragment is looked up again
        // rather than reusing `study`.
        reader.recreate()
        kit.waitUntil { reader.flashcards(FlashcardFragment.FLASHCARD_STUDY_FRAGMENT_TAG)?.isResumed == true }
        val summary = reader.flashcards(FlashcardFragment.FLASHCARD_STUDY_FRAGMENT_TAG)!!.page()
        // Closing the summary of the recreated screen has to return to the deck list.
        summary.requireView().findViewById<View>(R.id.close).performClick()
        kit.waitUntil { reader.flashcards(FlashcardFragment.FLASHCARD_DECK_FRAGMENT_TAG)?.isResumed == true }
    }
}
