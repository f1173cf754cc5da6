package pl.alretix.videopoint.video

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.db.entities.User
import pl.alretix.videopoint.db.insertRow
import stubs.api.ApiStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * What the player tests share: the course "kurs" as the Dart side leaves it (a Room row and a
 * folder), the Dart side behind the method channel, and VideoActivity started as MainActivity's
 * openPlayer starts it.
 */
class Player {
    val app: Application = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** The Dart side: every call the native side makes to it lands in dart.sentToDart. */
    val dart = BinaryMessenger()

    /** The database App opened for this test. */
    val db: VideopointDatabase = VideopointDatabase.getDatabase(app)

    init {
        AndroidKeyStoreStandIn.install()
        Singleton.getInstance().methodChannel = MethodChannel(dart, Consts.METHOD_CHANNEL)
        Singleton.getInstance().user = null
        FirebaseAnalytics.getInstance(app).loggedEvents.clear()
        // Online, on Wi-Fi.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The tutorial runs on first start only; its own test clears this.
        prefs.edit().putBoolean("player_tutorial", true).commit()
    }

    /**
     * The logged-in user, as MainActivity's openPlayer hands it to the Singleton from Room, with
     * [control]; Dart's reLogIn answers with the control the API stand-in knows the user by.
     */
    fun login(control: String = CONTROL) {
        db.insertRow("user", "id" to 1, "login" to LOGIN, "hash" to "h", "control" to control)
        Singleton.getInstance().user = User(id = 1, login = LOGIN, hash = "h", control = control)
        dart.setDartHandler(Consts.METHOD_CHANNEL) { call, result ->
            result.success(if (call.method == Consts.METHOD_RE_LOG_IN) ApiStandIn.users[LOGIN] else null)
        }
    }

    /**
     * The API stand-in with the course's chapters to stream (30 s each) and its description.
     */
    fun api() {
        val data = File(app.cacheDir, "api").apply { deleteRecursively() }
        File(data, "chapters/$TROYA").mkdirs()
        for (i in 1..3) File(data, "chapters/$TROYA/0$i.mp4").writeBytes(Courses.alaw(30, 30))
        File(data, "descriptions").mkdirs()
        File(data, "descriptions/$TROYA.html").writeText("<p>Kurs <b>dla początkujących</b>.<a href=\"https://x.example\">Link</a></p><iframe src=\"https://y.example\"></iframe>")
        ApiStandIn.start(data, mapOf(LOGIN to CONTROL))
    }

    /**
     * The course "kurs" (Room row with [bookmark]): three chapters of 20, 5 and 3 minutes; the
     * first [downloaded] of them are downloaded, the others are streamed.
     */
    fun course(bookmark: String = "0", downloaded: Int = 1): File {
        db.insertRow("videos", "id" to 1, "name" to "Kurs Kotlina", "troya" to TROYA, "bookmark" to bookmark, "author" to "Jan Nowak")
        val times = listOf(1200, 300, 180)
        val dir = Courses.folder(app, TROYA, times.mapIndexed { i, s -> Triple("rozdzial-${i + 1}.", "Rozdział ${i + 1}", "${s / 60}:00") })
        for (i in 0 until downloaded) Courses.encryptedChapter(app, File(dir, "rozdzial-${i + 1}.mp4"), times[i])
        return dir
    }

    /** MainActivity's openPlayer: VideoActivity with the extras troya and path. */
    fun open(troya: String, dir: File): ActivityController<VideoActivity> =
        Robolectric.buildActivity(
            VideoActivity::class.java,
            Intent(app, VideoActivity::class.java).putExtra("troya", troya).putExtra("path", dir.path)
        ).setup().also { opened.add(it) }

    private val opened = mutableListOf<ActivityController<VideoActivity>>()

    /**
     * Closes and forgets the database: App keeps one per process, and the next test's App has to
     * open its own file.
     */
    fun close() {
        // A player left open keeps its media session, whose id must be unique in the process.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        idle(Duration.ofSeconds(1))
        val field = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as VideopointDatabase?)?.close()
        field.set(null, null)
        ApiStandIn.stop()
    }

    /** The arguments of Dart's calls named [method]. */
    fun callsToDart(method: String) = dart.sentToDart.filter { it.second.method == method }.map { it.second.arguments }

    /** The course's state the API keeps for the user (what another device gets). */
    fun serverState(): String? {
        var state: String? = null
        Functions.syncBookmark(app, "get", TROYA) { state = it }
        return state
    }

    companion object {
        const val TROYA = "kurs"
        const val LOGIN = "ala"
        const val CONTROL = "0123456789abcdef0123456789abcdef"

        /**
         * Runs the main looper, [step] of (Robolectric) time at a time, until [condition] holds; the
         * player's own thread meanwhile runs in real time.
         */
        fun idleUntil(step: Duration = Duration.ofMillis(50), condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "condition not met in time" }
                shadowOf(Looper.getMainLooper()).idleFor(step)
                Thread.sleep(2)
            }
        }

        fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

        /** The row at [position], laid out. */
        fun RecyclerView.row(position: Int): View {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
            return findViewHolderForAdapterPosition(position)!!.itemView
        }
    }
}
