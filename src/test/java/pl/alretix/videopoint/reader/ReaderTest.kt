package pl.alretix.videopoint.reader

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.takusemba.spotlight.Spotlight
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.reader.outline.BookmarkAdapter
import org.junit.runner.RunWith
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.db.closeDatabase
import pl.alretix.videopoint.db.insertRow
import pl.alretix.videopoint.reader.fragments.BaseReaderFragment
import pl.alretix.videopoint.settings.Settings

/**
 * The reader's jobs, each from ReaderInitRepository.open and ReaderActivity as MainActivity's
 * openBook runs them, with an EPUB (two chapters, a navigation document) and a PDF made here, and
 * the Flutter stand-in playing the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class ReaderTest {

    /**
     * This is cast to App because the tests call its readerInitRepository and videoRepository
     * directly.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val dart = BinaryMessenger()
    /**
     * This is the same instance the app's repositories use, so rows written here are the ones the
     * reader reads.
     */
    private lateinit var db: VideopointDatabase

    /**
     * The steps run in this order on purpose: the old INSTANCE must be gone before onCreate runs,
     * so that the repositories are built on a new database.
     */
    @Before
    fun setUp() {
        // A database of this test's own: the one an earlier test left is closed, and the app's
        // repositories are made again on a new one.
        val instance = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as VideopointDatabase?)?.close()
        // Closing the database alone is not enough: getDatabase would go on handing back the
        // closed instance while the field still holds it.
        instance.set(null, null)
        // onCreate runs a second time on the same App object, this time against the cleared
        // INSTANCE.
        app.onCreate()
        // This is called after onCreate, so it returns the instance the app now holds rather than
        // opening a second one.
        db = VideopointDatabase.getDatabase(app)

        // The reloadVideo check in the first test reads what is sent through this channel.
        Singleton.getInstance().methodChannel = MethodChannel(dart, "pl.alretix.videopoint.channel")
        // The Singleton lives for the whole process, so a user set by an earlier test would
        // otherwise carry over.
        Singleton.getInstance().user = null
        // No server here: the bookmark sync with the server is off, and the tutorial was seen.
        app.getSharedPreferences("FlutterSharedPreferences", Activity.MODE_PRIVATE).edit()
            .putBoolean("flutter.onlineSync", false).commit()
        // true means the tutorial counts as already seen. tutorialRunsThroughItsSteps sets it back
        // to false before it opens a book, so that the tour runs.
        Settings(app).readerTutorial = true
        // The EPUB declares dc:language en, so English is made available in the shadow engine for
        // the text-to-speech tests.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
    }

    /**
     * Closing here also releases the database file, so the next test's setUp starts from a fresh
     * one.
     */
    @After
    fun tearDown() = closeDatabase()

    /*
     * Publications made for the test
     */

    private val chapterOne = List(40) { "The river runs past the old mill and the children watch it. " }.joinToString("")
    /**
     * "zebra" appears only in chapter two, and only once. The search test relies on this to get
     * exactly one hit, and the text-to-speech test waits for that first sentence to know that
     * speech has reached chapter two. Chapter one holds "river runs", which the highlight tests
     * select.
     */
    private val chapterTwo = "A quiet zebra waits by the gate. " + List(40) { "Evening light falls on the hills. " }.joinToString("")

    /**
     * The h1 makes each chapter's text begin with its title. The tests check this with
     * startsWith("Chapter Two"), and text to speech speaks "Chapter One" first.
     */
    private fun xhtml(title: String, text: String) =
        """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head>""" +
            """<body><h1>$title</h1><p>$text</p></body></html>"""

    /**
     * The file is overwritten on every call, so reopening a book in a test reads identical
     * contents.
     */
    internal fun writeEpub(): File = File(app.filesDir, "book.epub").apply {
        // use closes the stream, which writes the zip's central directory; without it the file
        // could not be read as a zip.
        ZipOutputStream(outputStream()).use { zip ->
            fun entry(name: String, text: String) {
                // Each entry is opened, written as UTF-8 bytes and closed before the next entry
                // starts.
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
            // mimetype comes first, where EPUB containers place it.
            entry("mimetype", "application/epub+zip")
            // container.xml points reading systems to OEBPS/content.opf, the package document.
            entry(
                "META-INF/container.xml",
                """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">""" +
                    """<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>"""
            )
            // The spine gives the reading order c1 then c2. With these chapter lengths the tests
            // expect chapter two to begin at position 4.
            entry(
                "OEBPS/content.opf",
                """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">""" +
                    """<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">book</dc:identifier>""" +
                    """<dc:title>Test Book</dc:title><dc:language>en</dc:language></metadata><manifest>""" +
                    """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>""" +
                    """<item id="c1" href="ch1.xhtml" media-type="application/xhtml+xml"/>""" +
                    """<item id="c2" href="ch2.xhtml" media-type="application/xhtml+xml"/></manifest>""" +
                    """<spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>"""
            )
            // These two links are the outline's table of contents: 2 rows, the second of which
            // leads to chapter two.
            entry(
                "OEBPS/nav.xhtml",
                """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>""" +
                    """<nav epub:type="toc"><ol><li><a href="ch1.xhtml">Chapter One</a></li><li><a href="ch2.xhtml">Chapter Two</a></li></ol></nav></body></html>"""
            )
            entry("OEBPS/ch1.xhtml", xhtml("Chapter One", chapterOne))
            // The chapter hrefs are relative to OEBPS, so chapter two resolves to
            // /OEBPS/ch2.xhtml, the href the first test stores in its saved bookmark.
            entry("OEBPS/ch2.xhtml", xhtml("Chapter Two", chapterTwo))
        }
    }

    /** Three pages; [outline]: titles and the pages they start on. */
    private fun writePdf(outline: Map<String, Int> = emptyMap()): File = File(app.filesDir, "book.pdf").apply {
        // PdfBox-Android has to be initialised with a context before it can load resources such as
        // the standard font used below.
        PDFBoxResourceLoader.init(app)
        // use closes the document after it has been saved.
        PDDocument().use { document ->
            for (page in 1..3) {
                val pdfPage = PDPage()
                document.addPage(pdfPage)
                // The content stream has to be closed before the next page is added and before the
                // document is saved.
                PDPageContentStream(document, pdfPage).use { content ->
                    content.beginText()
                    content.setFont(PDType1Font.HELVETICA, 12f)
                    // PDF coordinates start at the bottom left, so (72, 700) is one inch in from
                    // the left edge, near the top of the page.
                    content.newLineAtOffset(72f, 700f)
                    // Each page carries one line of text, which gives text to speech something to
                    // read.
                    content.showText("Page $page of the test document.")
                    content.endText()
                }
            }
            // An empty map leaves the outline with no entries.
            document.documentCatalog.documentOutline = PDDocumentOutline().apply {
                // getPage takes a 0-based index, while the map holds 1-based page numbers: "Part
                // Two" to 3 resolves to getPage(2).
                outline.forEach { (title, page) ->
                    addLast(PDOutlineItem().apply { this.title = title; destination = PDPageFitDestination().apply { this.page = document.getPage(page - 1) } })
                }
            }
            // this is the File that apply receives, so the document is written to
            // filesDir/book.pdf.
            document.save(this)
        }
    }

    /*
     * Running the reader
     */

    /**
     * Runs the main looper, its clock moving 10 ms a turn, and lets background work go on, until
     * [done]; for up to 10 s.
     */
    internal fun waitUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, because the looper's own clock is moved artificially.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The paused main looper runs whatever falls due within the next 10 ms of its clock,
            // so delayed posts fire as well as immediate ones.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            // The condition is checked after each turn, so a condition met after the first turn
            // returns without sleeping.
            if (done()) return
            // Once the deadline has passed, check throws IllegalStateException("timed out"), which
            // fails the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Background threads run on real time, which the looper's clock does not advance; the
            // sleep gives them that time.
            Thread.sleep(10)
        }
    }

    /** What openBook does: open the publication for [troya], then start the reader for it. */
    internal fun openBook(troya: String, path: String): ActivityController<ReaderActivity> {
        // A plain Activity is passed to open as the host, standing in for MainActivity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // MainScope dispatches to the main looper, which is paused, so open only makes progress
        // while waitUntil turns the looper.
        val opened = MainScope().async { app.readerInitRepository.open(troya, path, host) }
        waitUntil { opened.isCompleted }
        // open returns a Result. getCompleted would throw if the coroutine itself had failed, so
        // this checks the returned value.
        assertTrue(opened.getCompleted().isSuccess)
        // The intent comes from the same contract MainActivity uses, carrying the troya and the
        // path.
        val intent = ReaderActivityContract().createIntent(app, ReaderActivityContract.Arguments(troya, path))
        // setup takes the activity through create, start and resume, and the extra idle runs the
        // posted fragment transactions, so the reader fragment exists on return.
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().also {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The fragment is found by its tag and cast to the base class, so this works for both EPUB and
     * PDF.
     */
    internal val ActivityController<ReaderActivity>.fragment: BaseReaderFragment
        get() = get().supportFragmentManager.findFragmentByTag(ReaderActivity.READER_FRAGMENT_TAG) as BaseReaderFragment

    /**
     * This works only for EPUB readers; with a PDF the cast fails.
     */
    private val ActivityController<ReaderActivity>.epub: EpubNavigatorFragment
        get() = fragment.childFragmentManager.findFragmentByTag("epub_navigator") as EpubNavigatorFragment

    /**
     * The first child fragment is taken to be the navigator. position is null when the locator has
     * none.
     */
    private val ActivityController<ReaderActivity>.position: Int?
        get() = (fragment.childFragmentManager.fragments.first() as VisualNavigator).currentLocator.value.locations.position

    /**
     * This triggers a toolbar action as if it were tapped, then runs the main-thread work the
     * action posts.
     */
    internal fun ActivityController<ReaderActivity>.menu(id: Int) {
        // The toolbar is looked up in the fragment's view, so the menu acted on is the reader
        // fragment's own.
        fragment.requireView().findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)
            .menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view (of the activity's windows) with [id], shown on top. */
    private fun <T : View> ActivityController<ReaderActivity>.view(id: Int): T =
        get().supportFragmentManager.fragments.last { it.isVisible }.requireView().findViewById(id)

    /**
     * The tests read and select chapter text through the first child of the navigator's view,
     * which they expect to be a TextView; otherwise the cast fails.
     */
    internal fun epubText(reader: ActivityController<ReaderActivity>): TextView =
        (reader.epub.requireView() as ViewGroup).getChildAt(0) as TextView

    /**
     * This reads the string saved in the book's videos row. Its parts are separated by semicolons,
     * and part 1 is the locator JSON. The call is wrapped in runBlocking because the repository
     * call is suspending.
     */
    private fun savedBookmark(troya: String) = runBlocking { app.videoRepository.getBookmarkForTroya(troya) }

    /*
     * Jobs
     */

    @Test
    fun opensAtTheSavedBookmarkTurnsPagesAndSavesProgress() {
        // EPUB: the bookmark the reader saved last time is the start of chapter two (position 4).
        db.insertRow(
            "videos", "id" to 1, "troya" to "book",
            "bookmark" to """epub;{"href":"/OEBPS/ch2.xhtml","type":"application/xhtml+xml","locations":{"progression":0.0}};reading_progress:;0.6"""
        )
        // The saved locator points to chapter two at progression 0.0, which resolves to position
        // 4.
        val epub = openBook("book", writeEpub().path)
        assertEquals(4, epub.position)
        assertTrue(epubText(epub).text.startsWith("Chapter Two"))

        // Page turns by volume key happen only while this setting is on.
        Settings(app).volumeKeys = true
        // A single key-down event turns one page, from position 4 to 5.
        epub.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // The wait covers saving, not only turning: it ends once the stored locator itself says
        // position 5.
        waitUntil { savedBookmark("book")?.let { Locator.fromJSON(JSONObject(it.split(";")[1]))?.locations?.position } == 5 }
        assertEquals(5, epub.position)
        // reloadVideo goes to Dart on a later turn of the main looper than the save.
        waitUntil { (dart.sentToDart.lastOrNull { it.second.method == "reloadVideo" }?.second?.arguments as Map<*, *>?)?.get("bookmark") == savedBookmark("book") }
        // The last reloadVideo call matters here: an earlier call may carry the bookmark from
        // before the page turn.
        val reload = dart.sentToDart.last { it.second.method == "reloadVideo" }.second.arguments as Map<*, *>
        assertEquals("book", reload["troya"])
        // Dart has to receive exactly the string that was saved, semicolons included.
        assertEquals(savedBookmark("book"), reload["bookmark"])

        // PDF, no saved position: the first page; the volume key turns it (no text to speech here).
        db.insertRow("videos", "id" to 2, "troya" to "pdf", "bookmark" to "")
        // With an empty saved bookmark the reader opens on the first page.
        val pdf = openBook("pdf", writePdf().path)
        assertEquals(1, pdf.position)
        pdf.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // A PDF bookmark starts with the "pdf;" type, in the same layout as the EPUB one.
        waitUntil { savedBookmark("pdf")?.startsWith("pdf;") == true }
        assertEquals(2, pdf.position)
        assertEquals(2, Locator.fromJSON(JSONObject(savedBookmark("pdf")!!.split(";")[1]))?.locations?.position)

        // On return MainActivity closes it; a missing file does not open, with a message to show.
        pdf.get().finish()
        // Closing releases the open publication, and get returns null for that troya afterwards.
        app.readerInitRepository.close("pdf")
        assertNull(app.readerInitRepository.get("pdf"))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A path with no file must end in a failed Result rather than an exception; getCompleted
        // below would rethrow an exception.
        val missing = MainScope().async { app.readerInitRepository.open("gone", "/no/such/book.epub", host) }
        waitUntil { missing.isCompleted }
        assertTrue(missing.getCompleted().isFailure)
    }

    @Test
    fun outlineListsTocBookmarksAndHighlightsAndGoesWhereTapped() {
        val reader = openBook("book", writeEpub().path)
        val viewModel = reader.fragment.viewModel
        // The bookmark and the highlight are both made at the current locator, the start of
        // chapter one.
        viewModel.insertBookmark(reader.epub.currentLocator.value)
        viewModel.insertHighlight(reader.epub.currentLocator.value.copy(text = Locator.Text(highlight = "river")), 0xFFFF00, "a note")
        // Both flows read from Room, so the writes land asynchronously and the test has to wait
        // for them.
        waitUntil { runBlocking { viewModel.highlights.first().size == 1 && viewModel.bookmarks.first().size == 1 } }

        reader.fragment.requireView().findViewById<MaterialButton>(R.id.action_outline).performClick()
        waitUntil { reader.get().supportFragmentManager.findFragmentByTag(ReaderActivity.OUTLINE_FRAGMENT_TAG)?.isVisible == true }
        val pager = reader.view<ViewPager2>(R.id.outline_pager)
        // Each call switches the pager to pages 0, 1 and 2 in turn and takes the list of the child
        // fragment that is resumed there, because only the shown page is resumed.
        val lists = { (0 until 3).map { page ->
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
            reader.get().supportFragmentManager.findFragmentByTag(ReaderActivity.OUTLINE_FRAGMENT_TAG)!!
                .childFragmentManager.fragments.first { it.isResumed }.requireView().findViewById<RecyclerView>(R.id.list_view)
        } }
        // Page 0 is the table of contents, with the 2 entries from nav.xhtml; the other two pages
        // hold the one bookmark and the one highlight.
        waitUntil { lists().map { it.adapter?.itemCount } == listOf(2, 1, 1) }

        // Chapter two in the table of contents: the outline closes and the reader is there.
        pager.currentItem = 0
        // The row is only laid out after the pager and the list have settled, so the test waits
        // for its view holder before clicking.
        waitUntil { lists()[0].findViewHolderForAdapterPosition(1) != null }
        lists()[0].findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { reader.fragment.isVisible }
        // The second table-of-contents entry is chapter two, at position 4.
        assertEquals(4, reader.position)
    }

    @Test
    fun bookmarkIsAddedAndRemovedFromTheToolbar() {
        val reader = openBook("book", writeEpub().path)
        val viewModel = reader.fragment.viewModel
        // The first tap adds a bookmark at the current page.
        reader.menu(R.id.action_bookmark)
        waitUntil { runBlocking { viewModel.bookmarks.first().size == 1 } }
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bookmark_added) }
        // The checked state of the menu item shows that the current page now has a bookmark.
        waitUntil { reader.fragment.requireView().findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_bookmark).isChecked }

        // A second tap on the same page removes that bookmark instead of adding another.
        reader.menu(R.id.action_bookmark)
        waitUntil { runBlocking { viewModel.bookmarks.first().isEmpty() } }
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.bookmark_deleted) }
    }

    @Test
    fun pdfBookmarkIsListedUnderTheChapterHoldingItsPage() {
        // Part One begins on page 1 and Part Two on page 3, so page 2 belongs to Part One.
        val reader = openBook("pdf", writePdf(mapOf("Part One" to 1, "Part Two" to 3)).path)
        // The current locator is copied with position 2, giving a bookmark on a page that is
        // neither chapter's first page.
        val page2 = (reader.fragment.childFragmentManager.fragments.first() as VisualNavigator).currentLocator.value.let { it.copy(locations = it.locations.copy(position = 2)) }
        // The adapter is built directly, with the publication and two no-op callbacks, so no
        // clicks are involved.
        val adapter = BookmarkAdapter(reader.fragment.publication, {}, {})
        adapter.submitList(listOf(ReaderBookmark("pdf", page2, "", "pdf").copy(id = 1)))
        // A FrameLayout serves as the parent and 0 as the view type; binding fills the row's
        // chapter label.
        val row = adapter.createViewHolder(android.widget.FrameLayout(reader.get()), 0).also { adapter.bindViewHolder(it, 0) }
        // The chapter shown is the last one that starts at or before the bookmark's page.
        assertEquals("Part One", row.binding.chapter.text.toString())
    }

    /** A highlight of "river runs" whose note is null in Room, as the Dart side may leave it; its id. */
    private fun highlightWithoutANote(reader: ActivityController<ReaderActivity>): Int {
        val viewModel = reader.fragment.viewModel
        // No note is passed here, so the row is first written with whatever default the view model
        // uses.
        viewModel.insertHighlight(reader.epub.currentLocator.value.copy(text = Locator.Text(highlight = "river runs")), 0xFFFF00)
        waitUntil { runBlocking { viewModel.highlights.first().size == 1 } }
        // This raw update sets description to NULL in every row, and only this one highlight
        // exists here.
        db.openHelper.writableDatabase.execSQL("UPDATE readerBookmarks SET description = NULL")
        return runBlocking { viewModel.highlights.first().single().id!! }
    }

    @Test
    fun highlightWithoutANoteTakesTheTintPicked() {
        val reader = openBook("book", writeEpub().path)
        val viewModel = reader.fragment.viewModel
        val id = highlightWithoutANote(reader)
        // This passes only while exactly one highlight exists, with the same id and the given
        // tint, so it also proves that no second highlight was made.
        val tinted = { tint: Int -> runBlocking { viewModel.highlights.first() }.map { it.id to it.tint } == listOf(id to tint) }

        // In its popup, with text selected: the highlight takes the tint, no other is made.
        val text = epubText(reader)
        val start = text.text.indexOf("river")
        // The selection covers "river runs" exactly, the text the highlight was made for.
        android.text.Selection.setSelection(text.text as android.text.Spannable, start, start + "river runs".length)
        // An empty RectF is enough as the popup's anchor in this test.
        reader.fragment.showHighlightPopup(android.graphics.RectF(), id)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.selector_green).performClick()
        // highlightTints maps each selector view id to its tint, so the expected value follows
        // from the button clicked.
        waitUntil { tinted(viewModel.highlightTints.getValue(R.id.selector_green)) }

        // In its note dialog (the note null again).
        db.openHelper.writableDatabase.execSQL("UPDATE readerBookmarks SET description = NULL")
        // The note is null again here, so the dialog path is tested on the same case as the popup
        // path.
        reader.fragment.showHighlightPopup(android.graphics.RectF(), id)
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.add_edit_note).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.selector_blue) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.selector_blue).performClick()
        // The tint picked in the note dialog changes the same highlight.
        waitUntil { tinted(viewModel.highlightTints.getValue(R.id.selector_blue)) }
    }

    @Test
    fun selectionBecomesAHighlightWithANote() {
        val reader = openBook("book", writeEpub().path)
        val text = epubText(reader)
        val start = text.text.indexOf("river")
        android.text.Selection.setSelection(text.text as android.text.Spannable, start, start + "river runs".length)
        // Back in the foreground with text selected, the reader shows its selection popup.
        reader.pause().resume()
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.add_edit_note).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.edit_text) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // The note is typed into the dialog before its positive button is clicked.
        dialog.findViewById<TextView>(R.id.edit_text).text = "rivers matter"
        dialog.findViewById<View>(R.id.positive).performClick()

        val viewModel = reader.fragment.viewModel
        waitUntil { runBlocking { viewModel.highlights.first().isNotEmpty() } }
        val highlight = runBlocking { viewModel.highlights.first().single() }
        assertEquals("river runs", highlight.locator.text.highlight)
        assertEquals("rivers matter", highlight.description)
        // The tint is not picked in this flow, so any value from the palette is accepted.
        assertTrue(highlight.tint in viewModel.highlightTints.values)
        // The highlight is drawn on the page.
        waitUntil {
            (epubText(reader).text as android.text.Spanned)
                .getSpans(0, epubText(reader).text.length, android.text.style.BackgroundColorSpan::class.java).isNotEmpty()
        }
    }

    @Test
    fun searchFindsAWordAndGoesToIt() {
        val reader = openBook("book", writeEpub().path)
        // Before the search the reader is on the first page.
        assertEquals(1, reader.position)
        reader.menu(R.id.action_search)
        waitUntil { reader.get().supportFragmentManager.findFragmentByTag(ReaderActivity.SEARCH_FRAGMENT_TAG)?.isVisible == true }
        val query = reader.view<TextView>(R.id.search_edit_text)
        query.text = "zebra"
        // The IME search action is what starts the search; setting the text alone does not.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = reader.view<RecyclerView>(R.id.search_recycler)
        // "zebra" occurs once in the book, so the search must find exactly one result.
        waitUntil { results.adapter!!.itemCount == 1 && results.findViewHolderForAdapterPosition(0) != null }
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { reader.fragment.isVisible }
        // The only hit is in chapter two, at position 4.
        assertEquals(4, reader.position)
        assertTrue(epubText(reader).text.contains("zebra"))
        // searchLocators keeps the hit, with the matched word as its highlight text.
        assertEquals("zebra", reader.fragment.viewModel.searchLocators.value.single().text.highlight)
    }

    @Test
    fun epubPreferenceChangeIsKeptInTheDataStore() {
        val reader = openBook("book", writeEpub().path)
        reader.menu(R.id.action_preferences)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.font_size_increase) != null }
        val dialog = ShadowDialog.getLatestDialog()
        // One step of increase takes the font size from 1.0 to 1.1.
        dialog.findViewById<View>(R.id.font_size_increase).performClick()
        dialog.findViewById<View>(R.id.theme_dark).performClick()
        waitUntil { reader.epub.settings.value.theme == Theme.DARK }
        assertEquals(1.1, reader.epub.settings.value.fontSize, 0.001)

        // Closed and opened again, the publication gets them back from the DataStore.
        reader.get().finish()
        // Closing drops the open publication, so the next open has to read the preferences back
        // from the DataStore rather than from memory.
        app.readerInitRepository.close("book")
        openBook("book", writeEpub().path)
        val preferences: EpubPreferences =
            (app.readerInitRepository.get("book") as EpubReaderInitData).preferencesManager.preferences.value
        assertEquals(Theme.DARK, preferences.theme)
        assertEquals(1.1, preferences.fontSize!!, 0.001)
    }

    @Test
    fun textToSpeechSpeaksTheTextAndThePageFollows() {
        val reader = openBook("book", writeEpub().path)
        reader.menu(R.id.action_tts)
        // The engine is ready.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not call onInit by itself, so the test reports a successful
        // start.
        shadowOf(engine).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        waitUntil { shadowOf(engine).spokenTextList.isNotEmpty() }
        // The first utterance is chapter one's h1 title.
        assertEquals("Chapter One", shadowOf(engine).spokenTextList.first())
        assertTrue(reader.fragment.requireView().findViewById<View>(R.id.tts_controls).isVisible)

        // Sentence after sentence to the end; the page follows into chapter two.
        waitUntil { shadowOf(engine).spokenTextList.contains("A quiet zebra waits by the gate.") }
        // "A quiet zebra" is in chapter two, whose text starts at position 4; either 4 or 5 is
        // accepted, depending on where the page has got to.
        waitUntil { reader.position == 4 || reader.position == 5 }
    }

    @Test
    fun pdfPageReadAloudLeavesTheFileClosed() {
        val pdf = writePdf()
        val reader = openBook("pdf", pdf.path)
        // This counts the process's open descriptors under /proc/self/fd that resolve to the PDF.
        // runCatching skips entries that cannot be resolved, such as pipes and sockets.
        val openHandles = { File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalFile == pdf.canonicalFile }.getOrDefault(false) } }
        // The count is taken after the book has opened, so handles the reader itself holds are
        // part of the baseline.
        val before = openHandles()
        reader.menu(R.id.action_tts)
        // The loader being hidden marks the end of the page's text extraction.
        waitUntil { !reader.fragment.requireView().findViewById<View>(R.id.tts_loader).isVisible }
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText!!.isNotEmpty())
        // An equal count means that reading aloud closed every handle it opened on the file.
        assertEquals(before, openHandles())
    }

    @Test
    fun tutorialRunsThroughItsSteps() {
        // false means the tutorial has not been seen, so the tour starts when the book opens.
        Settings(app).readerTutorial = false
        val reader = openBook("book", writeEpub().path)
        // The paused clock jumps 4 s at once, so a delayed start of the tour comes due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        val overlay = reader.fragment.requireView().findViewById<ViewGroup>(R.id.overlay)
        // The Spotlight view is found by class-name prefix, which also matches its nested classes;
        // the last match is the one shown on top.
        val spotlight = { (0 until overlay.childCount).map { overlay.getChildAt(it) }.lastOrNull { it.javaClass.name.startsWith(Spotlight::class.java.name) } as ViewGroup? }
        val message = { spotlight()?.findViewById<TextView>(R.id.tutorial_message)?.text?.toString() }
        waitUntil { message() == app.getString(R.string.tutorial_reader_welcome_info) }

        val steps = listOf(
            R.string.tutorial_reader_bars, R.string.tutorial_reader_pages,
            R.string.tutorial_reader_text_selection, R.string.tutorial_reader_toolbar_epub
        )
        // Each click on close_target moves the tour one step, through these four steps in order
        // after the welcome.
        for (step in steps) {
            spotlight()!!.findViewById<View>(R.id.close_target).performClick()
            assertEquals(app.getString(step), message())
        }
        // The toolbar step's button ends the tour; it is not shown again.
        spotlight()!!.findViewById<View>(R.id.close_target).performClick()
        // The click after the toolbar step removes the spotlight from the overlay.
        assertNull(spotlight())
        // The setting is set to true once the tour ends, so the tour is not shown again.
        assertTrue(Settings(app).readerTutorial)
    }
}
