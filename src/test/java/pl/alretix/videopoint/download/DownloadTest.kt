package pl.alretix.videopoint.download

import android.app.Notification
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.media3.datasource.DataSpec
import androidx.recyclerview.widget.RecyclerView
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.DownloadNotification
import pl.alretix.videopoint.R
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.EncryptedFileDataSource
import pl.alretix.videopoint.video.Courses
import pl.alretix.videopoint.video.Player
import pl.alretix.videopoint.video.Player.Companion.CONTROL
import pl.alretix.videopoint.video.Player.Companion.LOGIN
import pl.alretix.videopoint.video.Player.Companion.TROYA
import pl.alretix.videopoint.video.Player.Companion.idleUntil
import pl.alretix.videopoint.video.Player.Companion.row
import pl.alretix.videopoint.video.VideoActivity
import stubs.api.ApiStandIn

/**
 * Job 5 (downloads for offline play) and the cover of job 4, from the player opened as MainActivity
 * opens it, with the API stand-in serving the chapters and the cover.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class DownloadTest {
    private val player = Player()
    private val app = player.app
    private val data = File(app.filesDir.parentFile, "api").apply { deleteRecursively() }
    private val chapters = File(data, "chapters/$TROYA").apply { mkdirs() }

    /**
     * The process start: Robolectric creates none of the manifest's providers, so androidx.startup's
     * InitializationProvider, which initialises WorkManager from its meta-data, is created here.
     */
    @Before
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.alretix.videopoint.androidx-startup")
    }

    @After
    fun close() {
        player.close()
        WorkManager.getInstance(app).cancelAllWork()
        // androidx.startup and WorkManager keep their instances in static fields, which outlive the
        // application of one test: the next test's process start makes them anew.
        for ((type, name) in listOf(AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The active network reaches the internet (validated, as WorkManager's constraint asks), over Wi-Fi if [wifi]. */
    private fun network(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (wifi) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The chapters on the server, as rozdzial-N.mp4 (the names the course's json gives). */
    private fun serve(vararg sources: ByteArray) = sources.forEachIndexed { i, bytes ->
        File(chapters, "rozdzial-${i + 1}.mp4").writeBytes(bytes)
    }

    private fun decrypted(file: File): ByteArray {
        val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(app, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
            .build().openFileInput().use { it.readBytes() }
    }

    private fun assertEncrypted(source: ByteArray, file: File) {
        assertFalse(file.readBytes().contentEquals(source))
        assertTrue(decrypted(file).contentEquals(source))
    }

    /**
     * Runs the main looper's tasks one at a time until [condition] holds: it sees each progress
     * report of a download, where [idleUntil] would run them all at once.
     */
    private fun stepUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
        }
    }

    private fun VideoActivity.tab(position: Int) = findViewById<TabLayout>(R.id.tab_layout).let { it.selectTab(it.getTabAt(position)) }

    private fun VideoActivity.progressShown(index: Int) =
        findViewById<RecyclerView>(R.id.lesson_recycler_view).row(index).findViewById<ProgressBar>(R.id.download_progress_bar).progress

    private fun VideoActivity.clickDownload(index: Int) =
        findViewById<RecyclerView>(R.id.lesson_recycler_view).row(index).findViewById<View>(R.id.download_button).performClick()

    /** Job 5: Wi-Fi-only, one chapter (cancelled midway, then another in full), all, played from disk, deleted. */
    @Test
    fun downloadsOneAndAllEncryptedPlaysThemFromDiskCancelsAndDeletes() {
        val sources = listOf(Courses.alaw(1200), Courses.alaw(300), Courses.alaw(180) + ByteArray(8_000_000) { 0xD5.toByte() })
        serve(*sources.toTypedArray())
        ApiStandIn.start(data, mapOf(LOGIN to CONTROL))
        player.login()
        Settings(app).downloadWifi = true
        network(wifi = false)
        val dir = player.course(downloaded = 0)
        val files = (1..3).map { File(dir, "rozdzial-$it.mp4") }
        val activity = player.open(TROYA, dir).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }
        activity.tab(3)

        // Wi-Fi only, on a mobile network: nothing is queued.
        activity.clickDownload(2)
        assertEquals(app.getString(R.string.error_offline_wifi), ShadowToast.getTextOfLatestToast())

        // On Wi-Fi the third (large) chapter downloads; its progress reaches the list and the
        // notification; a second tap cancels it and leaves no file.
        network(wifi = true)
        activity.clickDownload(2)
        assertEquals(app.getString(R.string.added_to_download_queue), ShadowToast.getTextOfLatestToast())
        stepUntil { model.playlist.value[2].isDownloading }
        assertTrue(activity.progressShown(2) in 1..99)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.getNotification(DownloadNotification.NOTIFICATION_ID)
        assertNotNull(notification)
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) in 1..99)
        activity.clickDownload(2)
        idleUntil { model.playlist.value[2].downloadProgress == 0 }
        assertFalse(files[2].exists())
        assertNull(notifications.getNotification(DownloadNotification.NOTIFICATION_ID))

        // One chapter, then all the others: each is an EncryptedFile of the served bytes.
        activity.clickDownload(0)
        idleUntil { model.playlist.value[0].isDownloaded }
        assertEncrypted(sources[0], files[0])
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_download_all, 0)
        idleUntil { model.playlist.value.all { it.isDownloaded } }
        assertEquals(100, activity.progressShown(1))
        sources.forEachIndexed { i, source -> assertEncrypted(source, files[i]) }

        // With the API gone, the player plays a downloaded chapter from its file.
        ApiStandIn.stop()
        activity.tab(1)
        activity.findViewById<RecyclerView>(R.id.lesson_recycler_view).row(1).performClick()
        idleUntil { model.exoPlayer.isPlaying }
        assertEquals(1, model.currentIndex.value)
        assertEquals(files[1].path, model.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(300_000L, model.exoPlayer.duration)

        // Delete: the file goes, the chapter is no longer downloaded.
        activity.tab(3)
        activity.clickDownload(0)
        assertFalse(files[0].exists())
        assertEquals(0, model.playlist.value[0].downloadProgress)
    }

    /** Job 5: a download with a stale control asks Dart's reLogIn once and goes on with the new control. */
    @Test
    fun staleControlAsksDartToLogInAgainAndDownloadGoesOn() {
        val source = Courses.alaw(300)
        serve(Courses.alaw(1200), source)
        ApiStandIn.start(data, mapOf(LOGIN to CONTROL))
        player.login()
        // Dart's reLogIn answers once the user has logged in again.
        var logIn: MethodChannel.Result? = null
        player.dart.setDartHandler(Consts.METHOD_CHANNEL) { call, result ->
            if (call.method == Consts.METHOD_RE_LOG_IN) logIn = result else result.notImplemented()
        }
        network(wifi = true)
        val dir = player.course(downloaded = 1)
        val activity = player.open(TROYA, dir).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }

        // The server has moved on to a new control; the app still holds the old one.
        ApiStandIn.users[LOGIN] = NEW_CONTROL
        activity.tab(3)
        activity.clickDownload(1)
        // The main thread busy for a moment: the download waits for the log-in, it does not ask again.
        Thread.sleep(500)
        idleUntil { logIn != null }
        assertFalse(File(dir, "rozdzial-2.mp4").exists())
        logIn!!.success(NEW_CONTROL)
        idleUntil { model.playlist.value[1].isDownloaded }
        assertEquals(1, player.dart.sentToDart.count { it.second.method == Consts.METHOD_RE_LOG_IN })
        assertEquals(NEW_CONTROL, Singleton.getInstance().user!!.control)
        assertEncrypted(source, File(dir, "rozdzial-2.mp4"))
    }

    /** Job 4's cover: the player's cover URI opens through CoverArtContentProvider the stand-in's cover. */
    @Test
    fun coverUriLoadsTheCoverFromTheServer() {
        File(data, "covers").mkdirs()
        ImageIO.write(BufferedImage(326, 466, BufferedImage.TYPE_INT_RGB), "jpg", File(data, "covers/$TROYA.jpg"))
        ApiStandIn.start(data, mapOf(LOGIN to CONTROL))
        player.login()
        network(wifi = true)
        val dir = player.course()
        val model = player.open(TROYA, dir).get().viewModel
        idleUntil { model.coverUri.value != null }
        val uri = model.coverUri.value!!
        assertEquals("pl.alretix.videopoint", uri.authority)

        // Opened off the main thread, as Glide opens it for the description sheet.
        val cover = Executors.newSingleThreadExecutor().submit(Callable {
            app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        })
        idleUntil { cover.isDone }
        assertEquals(326 to 466, cover.get().let { it.width to it.height })
        assertTrue(File(app.cacheDir, "covers:326x466:$TROYA.jpg").exists())
    }

    /** Job 5: the source of a downloaded chapter whose file is gone fails to open, then closes as the player closes it. */
    @Test
    fun encryptedSourceOfAMissingFileFailsToOpenAndCloses() {
        val file = File(app.filesDir, "rozdzial-1.mp4")
        val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        val source = EncryptedFileDataSource(EncryptedFile.Builder(app, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build())
        assertThrows(IOException::class.java) { source.open(DataSpec(Uri.fromFile(file))) }
        source.close()
    }

    companion object {
        val NEW_CONTROL = "b".repeat(32)
    }
}
