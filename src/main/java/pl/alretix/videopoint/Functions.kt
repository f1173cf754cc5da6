/*
 * Holds shared helpers for an Android side that works with a Flutter UI: network-state checks,
 * time and progress conversions, a dialog builder, theme selection and form-encoded POST calls to
 * a REST backend that answers in JSON. The network helpers share one pattern: write the body, read
 * the whole response, parse it into a JSONObject, and turn any exception into a null or empty
 * result instead of throwing. makeRequest runs its request on an executor the caller supplies and
 * blocks until it finishes, while prepareUrl, readerBookmarksSync and flashcardDecksSync do their
 * I/O on the calling thread. Shared state comes from Singleton (credentials, user, MethodChannel),
 * and settings are read from the preferences file the Flutter side writes, using keys that start
 * with "flutter.".
 */
package pl.alretix.videopoint

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import pl.alretix.videopoint.db.entities.User
import pl.alretix.videopoint.db.entities.Video
import pl.alretix.videopoint.utils.getSystemServiceCompat

object Functions {
    /**
     * Reports whether the active network claims internet access. On API 23+ it checks the INTERNET
     * capability of the active network, which does not prove the network actually reaches the
     * internet. Older devices fall back to the deprecated NetworkInfo, which must be both
     * connected and available.
     */
    fun checkNetStat(context: Context): Boolean {
        val connectivityManager = context.getSystemServiceCompat(ConnectivityManager::class)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network)
                ?: return false
            return activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        val networkInfo = connectivityManager.activeNetworkInfo ?: return false

        return networkInfo.isConnected && networkInfo.isAvailable
    }

    /**
     * On API 23+ this is true only when the active network uses Wi-Fi transport. Below that, it
     * asks for the Wi-Fi network directly, so it can be true even when Wi-Fi is not the active
     * network.
     */
    fun isConnectedToWiFi(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Formats a duration as minutes and seconds, and minutes do not wrap into hours: 125000 ms
     * gives 2 min and 125 - 120 = 5 s, so "02:05"; 3700000 ms gives "61:40".
     */
    fun millisecondsToTime(duration: Long): String {
        return String.format(
            Locale.getDefault(), "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(duration),
            TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(duration)
            )
        )
    }

    /**
     * positive and negative are string resource ids, not text. The positive button is always added
     * and falls back to R.string.ok. The negative button appears only when an id is given. Each
     * callback runs before its dialog is dismissed.
     */
    fun infoDialog(
        context: Context, title: String, message: String,
        positive: Int? = null, positiveOnClick: (() -> Unit)? = null,
        negative: Int? = null, negativeOnClick: (() -> Unit)? = null
    ) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(positive ?: R.string.ok) { dialog, _ ->
            run {
                positiveOnClick?.invoke()
                dialog.dismiss()
            }
        }
        if (negative != null)
            builder.setNegativeButton(negative) { dialog, _ ->
                run {
                    negativeOnClick?.invoke()
                    dialog.dismiss()
                }
            }
        builder.create().show()
    }

    /**
     * Sends or fetches a bookmark state. It returns without doing anything when offline or when
     * the online-sync preference is off (it defaults to on). It blocks the calling thread for the
     * whole request, because makeRequest waits on its future.
     */
    fun syncBookmark(
        context: Context, action: String, troya: String,
        newState: String? = null, setState: ((String) -> Unit)? = null
    ) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (!checkNetStat(context) || !prefs.getBoolean("flutter.onlineSync", true)) return

        val singleton = Singleton.getInstance()
        // The body starts with "&" because it is appended to singleton.credentials.
        var post = "&action=$action&troya=$troya"
        // Only "set" sends a state. The state is URL-encoded, because the body is form-encoded.
        if (action == "set") post += "&state=${URLEncoder.encode("$newState", Charsets.UTF_8.name())}"
        val executor = Executors.newSingleThreadExecutor()
        val jsonObject =
            makeRequest(executor, "https://api.example/rest/bookmark", singleton.credentials + post)
        // makeRequest has already finished when it returns, so shutting the executor down here
        // only releases its thread.
        executor.shutdown()
        if (jsonObject != null) {
            // Statuses other than "ok" and "err_unlogged", or a response with no status, are
            // ignored without any callback.
            when (jsonObject.optString("status", "")) {
                "ok" -> {
                    // setState is called only for a successful "get". A missing "state" field
                    // reaches it as an empty string.
                    if (action == "get")
                        setState?.invoke(jsonObject.optString("state", ""))
                }

                "err_unlogged" -> {
                    if (singleton.methodChannel != null) {
                        // log in again on the Flutter side, then retry with the new control value
                        Handler(Looper.getMainLooper()).post {
                            singleton.methodChannel!!.invokeMethod("reLogIn", singleton.credentialsArgs,
                                object : MethodChannel.Result {
                                    override fun success(result: Any?) {
                                        if (result != null) {
                                            val control = result.toString()
                                            // Only a result that passes isControlValid replaces
                                            // the user's control. Errors, notImplemented and
                                            // invalid results end the attempt silently.
                                            if (isControlValid(control)) {
                                                singleton.user?.control = control
                                                val executor = Executors.newSingleThreadExecutor()
                                                // The retry runs on a fresh background thread, so
                                                // the blocking request inside syncBookmark does not
                                                // run on the main thread that delivered this
                                                // callback.
                                                executor.execute { syncBookmark (context, action, troya, newState, setState) }
                                                executor.shutdown()
                                            }
                                        }
                                    }

                                    override fun error(
                                        errorCode: String, errorMessage: String?, errorDetails: Any?
                                    ) {
                                    }

                                    override fun notImplemented() {
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks only that the value is non-null and exactly 32 characters long; the characters
     * themselves are not examined.
     */
    fun isControlValid(control: String?): Boolean = control != null && control.length == 32

    /*
      @summary makes request to pass post to url and wait for response in json object
     */
    fun makeRequest(executor: ExecutorService, url: String?, post: String?): JSONObject? {
        var jsonObject: JSONObject? = null
        val future = executor.submit(Callable<JSONObject?> {
            var urlConnection: HttpURLConnection? = null
            try {
                val oUrl = URL(url)
                urlConnection = oUrl.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
                val outputStream: OutputStream = urlConnection.outputStream
                val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))
                // The post string is written as is, in the platform default charset, so callers
                // must URL-encode the values themselves.
                bufferedWriter.write(post)
                bufferedWriter.flush()
                bufferedWriter.close()
                outputStream.close()
                urlConnection.connect()

                val bufferedReader =
                    BufferedReader(InputStreamReader(urlConnection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    // Lines are joined back with "\n", because readLine strips line endings.
                    // JSONTokener treats them as whitespace.
                    sb.append(line).append("\n")
                }
                val jsonTokener = JSONTokener(sb.toString())
                jsonObject = JSONObject(jsonTokener)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            } finally {
                urlConnection?.disconnect()
            }
            jsonObject
        })
        try {
            // get() blocks until the task finishes. The task's own return value is what is used
            // here, so the captured variable and the future agree.
            jsonObject = future.get()
        } catch (e: Exception) {
            e.printStackTrace()
            jsonObject = null
        }
        return jsonObject
    }

    /*
       @summary reload video
     */
    fun reloadVideo(video: Video, singleton: Singleton) {
        val args: MutableMap<String, String> = HashMap()
        args["troya"] = video.troya!!
        args["bookmark"] = video.bookmark!!

        if (singleton.methodChannel != null)
            singleton.methodChannel!!.invokeMethod("reloadVideo", args)
    }

    /*
      @summary reload video
    */
    fun reloadVideo(troya: String, bookmark: String, singleton: Singleton) {
        val args: MutableMap<String, String> = HashMap()
        args["troya"] = troya
        args["bookmark"] = bookmark

        if (singleton.methodChannel != null)
            singleton.methodChannel!!.invokeMethod("reloadVideo", args)
    }

    /*
        @summary return url to content of the item
     */
    fun prepareUrl(credentials: String?, troya: String, index: Int, hash: String, filePath: String): String {
        var phpFile: String
        var jsonObject: JSONObject? = null
        var urlConnection: HttpURLConnection? = null
        // An empty hash selects the video endpoint, which takes index. A non-empty hash selects
        // the audio endpoint, where index is not sent.
        phpFile = if (hash.isEmpty())
            "video.php?troya=$troya&index=$index"
        else {
            if (filePath.isNotEmpty()) {
                // The path is Base64-encoded with NO_WRAP so no line breaks enter the query. It is
                // then URL-encoded because Base64 output can contain "+", "/" and "=".
                val filePathBase64 =
                    Base64.encodeToString(filePath.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                "audio.php?troya=$troya&hash=$hash&filePath=${URLEncoder.encode(filePathBase64, Charsets.UTF_8.name())}"
            } else
                "audio.php?troya=$troya&hash=$hash"
        }
        try {
            val oUrl = URL("https://api.example/rest/$phpFile")
            urlConnection = oUrl.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            val outputStream: OutputStream = urlConnection.outputStream
            val bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))
            // The body is only the credentials; the item parameters travel in the query string.
            bufferedWriter.write(credentials)
            bufferedWriter.flush()
            bufferedWriter.close()
            outputStream.close()
            urlConnection.connect()

            val bufferedReader =
                BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line).append("\n")
            }
            val jsonTokener = JSONTokener(sb.toString())
            jsonObject = JSONObject(jsonTokener)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        } finally {
            urlConnection?.disconnect()
        }
        if (jsonObject != null) {
            when (jsonObject.optString("status", "")) {
                "index" -> {
                    return jsonObject.optString("url", "")
                }
                "err_unlogged" -> {
                    return "err_unlogged"
                }
                "err_generate" -> {
                    return "err_generate"
                }
            }
        }
        return ""
    }

    /*
        @summary convert time to milliseconds
     */
    fun timeToMilliseconds(time: String): Long {
        var res: Long = 0
        val timeParts = time.split(":".toRegex()).toTypedArray()
        var i = 0

        if (timeParts.size == 3) { // hours
            res += (timeParts[i++].toIntOrNull() ?: 0).toLong() * Consts.ONE_HOUR
        }
        if (timeParts.size >= 2) { // minutes
            res += (timeParts[i++].toIntOrNull() ?: 0).toLong() * 60 * 1000
        }
        if (timeParts.isNotEmpty()) { // seconds
            res += (timeParts[i].toIntOrNull() ?: 0) * 1000L
        }

        return res
    }

    /**
     * Turns a percentage of total milliseconds into milliseconds, floored to whole seconds. For 25
     * and 125500: 125500 / 1000 = 125 (integer division), 0.25 * 125 = 31.25, truncated to 31,
     * giving 31000.
     */
    fun progress(progress: Int, total: Long): Int {
        return (progress.toDouble() / 100 * (total / 1000)).toInt() * 1000
    }

    /**
     * Returns progress in hundredths of a percent, 0 to 10000, rounded up: 1 of 3 gives 3333.33,
     * which becomes 3334. A total of zero or less gives 0 instead of dividing by zero.
     */
    fun progress(current: Long, total: Long): Int {
        return if (total > 0) {
            ceil(current.toDouble() / total.toDouble() * 10000).toInt()
        } else 0
    }

    /**
     * Returns the "files" array from a JSON file. The result is null if the file cannot be read,
     * is not a JSON object, or has no "files" array.
     */
    fun contentJSONFileToJSONArray(file: File?): JSONArray? {
        try {
            val fileInputStream = FileInputStream(file)
            val reader = BufferedReader(InputStreamReader(fileInputStream))
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                sb.append(line).append("\n")
            }
            val jsonTokener = JSONTokener(sb.toString())
            fileInputStream.close()
            return JSONObject(jsonTokener).optJSONArray("files")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Reads an HTML file and inserts css just before the first "</head>" only. Lines are joined
     * with spaces, because readLine drops their line endings. If opening the file fails, the
     * result is an empty string.
     */
    private fun getFileData(href: String?, css: String): String {
        val sb = StringBuilder()
        try {
            var isCssInserted = false
            var line: String?
            val reader = BufferedReader(
                FileReader(href)
            )
            while (reader.readLine().also { line = it } != null) {
                if (!isCssInserted && line!!.contains("</head>")) {
                    isCssInserted = true
                    line = line!!.replace("</head>", "$css </head>")
                }
                sb.append(line).append(" ")
            }
            reader.close()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        return sb.toString().replace(Regex("\\n"), "<br/>")
    }

    /**
     * The two stored values "Ciemny" and "Jasny" force night mode on and off. A missing or unknown
     * value follows the system setting.
     */
    fun setAppTheme(context: Context) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        when (prefs.getString("flutter.appTheme", null)) {
            "Ciemny" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "Jasny" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    /**
     * A trailing "_fragment" is removed so that a fragment uses its parent's cover: "abc_fragment"
     * gives ".../abc.jpg". The text is removed only at the end of the string.
     */
    fun createImageUrl(troya: String): String {
        return "https://static.example/covers/326x466/" +
                troya.removeSuffix("_fragment") + ".jpg"
    }

    /**
     * Sends a reader-note request and blocks the calling thread. Fields depend on action: "get"
     * sends troya and type; "add" sends troya and type, plus locator when non-empty, plus tint and
     * description; "edit" sends tint, description and note_id; "delete" sends note_id. A null tint
     * or syncId is sent as an empty value. Only an HTTP 200 response with a JSON object yields a
     * result; anything else yields null.
     */
    fun readerBookmarksSync(
        action: String, user: User, troya: String, type: String, locator: String? = null,
        tint: Int? = null, description: String? = null, syncId: Int? = null): JSONObject? {

        var jsonObject: JSONObject? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val oUrl = URL("https://api.example/rest/reader_notes.php")
            urlConnection = oUrl.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            val outputStream: OutputStream = urlConnection.outputStream
            var bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))

            // login and control are inserted without URL-encoding, unlike locator and description.
            var postData = "action=$action&login=${user.login}&control=${user.control}"
            if (action == "get" || action == "add")
                postData += "&troya=$troya&type=$type"
            if (action == "add" && !locator.isNullOrEmpty())
                postData += "&locator=${URLEncoder.encode(locator, Charsets.UTF_8.name())}"
            if (action == "add" || action == "edit")
                postData += "&tint=${tint ?: ""}&description=${URLEncoder.encode(description ?: "", Charsets.UTF_8.name())}"
            if (action == "edit" || action == "delete")
                postData += "&note_id=${syncId ?: ""}"

            bufferedWriter.write(postData)
            bufferedWriter.flush()
            bufferedWriter.close()
            outputStream.close()
            urlConnection.connect()

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val bufferedReader =
                    BufferedReader(InputStreamReader(urlConnection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line).append("\n")
                }
                val jsonTokener = JSONTokener(sb.toString())
                jsonObject = JSONObject(jsonTokener)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        } finally {
            urlConnection?.disconnect()
        }

        return jsonObject
    }

    /**
     * Sends a flashcard-deck request with the same blocking, HTTP 200 and null-on-failure rules as
     * readerBookmarksSync. "get" and "add" send troya, and "add" and "edit" send a name only when
     * it is non-empty. Unlike note_id, deck_id is left out entirely when syncId is null.
     */
    fun flashcardDecksSync(
        action: String, user: User, troya: String, name: String? = null,
        flashcards: String? = null, syncId: Int? = null): JSONObject? {

        var jsonObject: JSONObject? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val oUrl = URL("https://api.example/rest/reader_decks.php")
            urlConnection = oUrl.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            val outputStream: OutputStream = urlConnection.outputStream
            var bufferedWriter = BufferedWriter(OutputStreamWriter(outputStream))

            var postData = "action=$action&login=${user.login}&control=${user.control}"
            if (action == "get" || action == "add")
                postData += "&troya=$troya"
            if ((action == "add" || action == "edit") && !name.isNullOrEmpty()) {
                postData += "&name=${URLEncoder.encode(name, Charsets.UTF_8.name())}"
                // flashcards are only sent together with a deck name
                if (!flashcards.isNullOrEmpty()) {
                    val encoded = URLEncoder.encode(flashcards, Charsets.UTF_8.name())
                    postData += "&flashcards=$encoded"
                }
            }
            if ((action == "edit" || action == "delete") && syncId != null)
                postData += "&deck_id=$syncId"

            bufferedWriter.write(postData)
            bufferedWriter.flush()
            bufferedWriter.close()
            outputStream.close()
            urlConnection.connect()

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val bufferedReader =
                    BufferedReader(InputStreamReader(urlConnection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line).append("\n")
                }
                val jsonTokener = JSONTokener(sb.toString())
                jsonObject = JSONObject(jsonTokener)
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        } finally {
            urlConnection?.disconnect()
        }

        return jsonObject
    }

}
