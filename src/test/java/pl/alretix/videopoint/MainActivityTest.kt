/*
 * Robolectric tests that drive MainActivity's method channels the way the Dart side would, calling
 * callNative on the engine's binary messenger and recording the replies. Each test gets its own
 * set-up MainActivity. After each test, close destroys any screen the test opened, then closes and
 * clears the process-wide database instance so that the next test starts clean. The tests cover
 * plain answers, billing for an unpaid order, and launching the reader and player screens and
 * tearing them down.
 */
package pl.alretix.videopoint

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.reader.ReaderActivity
import pl.alretix.videopoint.video.VideoActivity

/** The channel calls from the Dart side, through MainActivity as the start joins it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class MainActivityTest {
    /**
     * Built and set up once per test, since JUnit creates a new instance of the class for each
     * test method.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger
    private val replies = mutableListOf<Any?>()
    /**
     * Screens that a test builds by hand; close destroys the ones still alive.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    /** Screens left open keep their media session (unique per process); App keeps one database per process. */
    @After
    fun close() {
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        // Reached through reflection: the singleton is closed and set to null, so the next test's
        // App opens a new database.
        val field = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as VideopointDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Sends one call, then idles the main looper up to 100 times, 20 ms apart (about two seconds
     * at most), stopping once some reply is recorded or MainActivity has started an activity,
     * since a call may only launch a screen. An error is recorded as its code and a missing method
     * as notImplemented, so every reply is one comparable value. The method returns the latest
     * recorded reply, or null if there is none.
     */
    private fun call(method: String, arguments: Any? = null, channel: String = Consts.METHOD_CHANNEL): Any? {
        messenger.callNative(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (replies.isNotEmpty() || shadowOf(main.get()).peekNextStartedActivity() != null) return replies.lastOrNull()
            Thread.sleep(20)
        }
        return replies.lastOrNull()
    }

    @Test
    fun plainCallsAnswerFromTheApp() {
        assertEquals(main.get().filesDir.path, call("getFilesDirPath"))
        assertEquals(true, call("upgradeDatabaseRoom"))
        @Suppress("UNCHECKED_CAST")
        val licenses = call("showLicenses") as Map<String, String>
        assertTrue(licenses.keys.containsAll(listOf("AndroidX", "Glide", "Timber")))
        assertTrue(licenses.values.all { it.contains("License") })
        assertEquals("notImplemented", call("noSuchMethod"))

        // Committed synchronously so that it is stored before setTheme runs; the assertion below
        // expects this stored value to select night mode.
        main.get().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.appTheme", "Ciemny").commit()
        call("setTheme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun billingAnswersUnpaid() {
        // For an unpaid order, only orderError goes back to Dart, and getPrices sends no
        // setPrices.
        call("buyProduct", mapOf("troya" to "kurs", "orderID" to "order-1"))
        assertEquals(listOf("orderError"), messenger.sentToDart.map { it.second.method })
        call("getPrices", mapOf("troyaList" to arrayListOf("kurs")), Consts.PRICE_METHOD_CHANNEL)
        assertTrue(messenger.sentToDart.none { it.second.method == "setPrices" })
    }

    @Test
    fun openBookAndOpenPlayerReachTheirScreens() {
        // PDFBox needs its resources loaded before it can save; a single blank page gives openBook
        // a real PDF file.
        PDFBoxResourceLoader.init(main.get())
        val pdf = File(main.get().filesDir, "book.pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        val app = main.get().application as App

        call("openBook", mapOf("troya" to "ksiazka", "path" to pdf.path))
        // openBook starts the reader for a result, and the reader init repository keeps the book's
        // entry under its troya until that result comes back.
        val bookIntent = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(ReaderActivity::class.java.name, bookIntent.component!!.className)
        assertNotNull(app.readerInitRepository.get("ksiazka"))
        // Returning from the reader closes the publication.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, bookIntent).setup().also { screens.add(it) }
        reader.get().finish()
        // The reader's result code and intent are handed to MainActivity by hand here, and the
        // looper is run so that the result is handled.
        shadowOf(main.get()).receiveResult(bookIntent, shadowOf(reader.get()).resultCode, shadowOf(reader.get()).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.readerInitRepository.get("ksiazka"))

        // A course folder holding a kurs.json that lists one file; this is all that openPlayer is
        // given in this test.
        val course = File(main.get().filesDir, "kurs").apply { mkdirs() }
        File(course, "kurs.json").writeText("""{"files":[{"seolink":"a.","title":"A","time":"00:10"}]}""")
        call("openPlayer", mapOf("troya" to "kurs", "path" to course.path))
        val playerIntent = shadowOf(main.get()).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, playerIntent.component!!.className)
        assertEquals("kurs", playerIntent.getStringExtra("troya"))
        // MainActivity's destroy broadcast closes the open player.
        val player = Robolectric.buildActivity(VideoActivity::class.java, playerIntent).setup().also { screens.add(it) }
        main.pause().stop().destroy()
        // Idling lets the broadcast be delivered before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.get().isFinishing)
    }
}
