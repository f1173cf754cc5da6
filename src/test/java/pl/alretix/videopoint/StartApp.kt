package pl.alretix.videopoint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import pl.alretix.videopoint.db.VideopointDatabase
import stubs.api.ApiStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The start: MainActivity in its host (Robolectric), with the Flutter stand-in playing the Dart side.
 * Run as `mvn -q -o test -Dtest=StartApp -Dcalls=<file>` (README). Lines of the calls file:
 *   user <login> <control>         the logged-in user, as the Dart side writes it into Room
 *   video <troya> <bookmark> <name>  the course's row, as the Dart side writes it before openPlayer/openBook
 *   relogin <control>              the control Dart answers `reLogIn` with
 *   api <dataDir>                  starts the API stand-in (stubs/api) on that folder, for the user above
 *   <channel> <method> <JSON>      a channel call from Dart (`${dir}` stands for the calls file's folder)
 *   back                           Back on the top screen, as on a device (a closed screen's result goes back to MainActivity)
 * After the last line MainActivity is destroyed, as when the app ends. Each toast the app shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = mutableListOf<Pair<ActivityController<out Activity>, Intent>>()
    private val out = File("target/start").apply { mkdirs() }
    private var toasts = 0

    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: "start/calls.txt").absoluteFile
        val dir = calls.parentFile.path
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        // What a device's process start and Wi-Fi give: androidx.startup's provider (WorkManager) and a network.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.alretix.videopoint.androidx-startup")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        var control = ""
        val users = mutableMapOf<String, String>()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = main.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.setDartHandler(Consts.METHOD_CHANNEL) { call, result ->
            result.success(if (call.method == Consts.METHOD_RE_LOG_IN) control.also { users.keys.forEach { l -> ApiStandIn.users[l] = it } } else null)
        }
        settle()
        for (raw in calls.readLines()) {
            val line = raw.replace("\${dir}", dir).trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("Dart: $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "user" -> {
                    users[words[1]] = words[2]
                    insert("user (login, control, hash)", words[1], words[2], "")
                }
                "video" -> words[2].split(Regex("\\s+"), limit = 2)
                    .let { (bookmark, name) -> insert("videos (troya, bookmark, name, author)", words[1], bookmark, name, "") }
                "relogin" -> control = words[1]
                "api" -> ApiStandIn.start(File(words[1]), users)
                "back" -> back(main)
                else -> messenger.callNative(words[0], words[1], toArguments(words.getOrNull(2)), reply(words[1]))
            }
            settle()
            startScreens(main)
        }
        main.pause().stop().destroy()
        settle()
        // The system then takes each finishing screen through its end.
        screens.filter { it.first.get().isFinishing && !it.first.get().isDestroyed }.forEach { it.first.pause().stop().destroy() }
        settle()
        for ((screen, _) in screens) println("${screen.get().javaClass.simpleName}: ${if (screen.get().isFinishing) "closed" else "open"}")
    }

    private fun insert(into: String, vararg values: String) =
        VideopointDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
            .execSQL("INSERT INTO $into VALUES (${values.joinToString { "?" }})", values)

    private fun toArguments(json: String?): Any? = json?.let { text ->
        val o = JSONObject(text)
        o.keys().asSequence().associateWith { k ->
            o.get(k).let { v -> if (v is org.json.JSONArray) ArrayList((0 until v.length()).map { v.get(it) }) else v }
        }
    }

    private fun reply(method: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("reply $method: $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("reply $method: error $errorCode $errorMessage")
        override fun notImplemented() = println("reply $method: notImplemented")
    }

    /** Lets the main looper and the app's background work run until nothing is left for a while; prints new toasts. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            Thread.sleep(25)
        }
    }

    /** Starts each activity that was asked for, and shows what its screen shows. */
    private fun startScreens(main: ActivityController<MainActivity>) {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, intent).setup()
            screens.add(screen to intent)
            settle()
            show(screen.get())
        }
    }

    private fun back(main: ActivityController<MainActivity>) {
        val (screen, intent) = screens.lastOrNull { !it.first.get().isFinishing } ?: return
        // As on a device: what the screen's back callbacks take (its fragments' back stack, its own
        // handling), else its own finish(); a finishing screen pauses, its result goes to
        // MainActivity, then it stops and is destroyed.
        val dispatcher = (screen.get() as ComponentActivity).onBackPressedDispatcher
        if (dispatcher.hasEnabledCallbacks()) dispatcher.onBackPressed() else screen.get().finish()
        settle()
        if (screen.get().isFinishing) {
            screen.pause()
            val shadow = shadowOf(screen.get())
            shadowOf(main.get()).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
            screen.stop().destroy()
            settle()
        }
        println("${screen.get().javaClass.simpleName}: ${if (screen.get().isFinishing) "closed" else "open"}")
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("screen ${activity.javaClass.simpleName}:")
        texts(root).forEach { println("  | $it") }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(out, "${screens.size}-${activity.javaClass.simpleName}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: $png")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
