// Stands in for the app's HTTP API (api.example, shop.example, static.example): a small server on this
// machine's loopback with the endpoints the app calls, written from the app's callers.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The API on 127.0.0.1. Paths are the app's URLs with the host as first segment, e.g.
 * `https://api.example/rest/bookmark` is served at `/api.example/rest/bookmark` ([ApiRouting] maps them).
 *
 * Data folder of a run:
 * - `chapters/<troya>/`: chapter files; video.php's `index` picks the index-th file by name, audio.php's
 *   `filePath` (Base64) names one by its last path segment; served at `https://static.example/chapters/...`.
 * - `descriptions/<troya>.html`: the body book_description answers (read as UTF-8, sent as ISO-8859-2).
 * - `covers/<troya>.jpg`: served at `https://static.example/covers/326x466/<troya>.jpg`.
 *
 * Bookmark states, reader notes and flashcard decks are kept in memory per user and troya.
 */
object ApiStandIn {
    /** login -> control; a request whose login/control pair is not here gets `err_unlogged`. */
    val users: MutableMap<String, String> = ConcurrentHashMap()

    private var server: HttpServer? = null
    private var dataDir = File(".")
    private val states = HashMap<Pair<String, String>, String>()
    private val notes = ArrayList<Note>()
    private val decks = ArrayList<Deck>()
    private var lastId = 0

    private class Note(
        val id: Int, val login: String, val troya: String, val type: String, val locator: String,
        var tint: String, var description: String, var ts: Long
    )

    private class Deck(
        val id: Int, val login: String, val troya: String, var name: String, var flashcards: String, var ts: Long
    )

    /**
     * Starts the server on a free loopback port with empty state (a running one is stopped first),
     * installs the routing ([ApiRouting.install]) and returns the port.
     */
    @JvmStatic
    @Synchronized
    fun start(dataDir: File, users: Map<String, String>, port: Int = 0): Int {
        stop()
        this.dataDir = dataDir
        this.users.clear()
        this.users.putAll(users)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                ex.sendResponseHeaders(500, -1)
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        ApiRouting.port = s.address.port
        ApiRouting.install()
        return s.address.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        states.clear()
        notes.clear()
        decks.clear()
        lastId = 0
    }

    /** `main(dataDir [port [login=control ...]])`: runs the server until the process is ended. */
    @JvmStatic
    fun main(args: Array<String>) {
        val users = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
        val port = start(File(args.getOrElse(0) { "." }), users, args.getOrNull(1)?.toInt() ?: 0)
        println("API stand-in on http://127.0.0.1:$port/ (paths: /api.example/..., /shop.example/..., /static.example/...)")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            path.startsWith("/static.example/covers/326x466/") ->
                sendFile(ex, File(dataDir, "covers/" + path.substringAfterLast('/')), "image/jpeg")
            path.startsWith("/static.example/chapters/") -> {
                val rest = path.removePrefix("/static.example/chapters/").split('/').map { decode(it) }
                sendFile(ex, File(dataDir, "chapters/" + rest.joinToString("/")), "video/mp4")
            }
            path.startsWith("/shop.example/rest/book_description/") -> {
                val troya = decode(path.substringAfterLast('/'))
                val file = File(dataDir, "descriptions/$troya.html")
                if (troya.isEmpty() || !file.isFile) return ex.sendResponseHeaders(404, -1)
                val latin2 = Charset.forName("ISO-8859-2")
                send(ex, json(mapOf("body" to file.readText()), latin2), latin2)
            }
            path.startsWith("/api.example/rest/") && ex.requestMethod == "POST" -> {
                val p = params(ex.requestURI.rawQuery) + params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val endpoint = path.removePrefix("/api.example/rest/")
                if (endpoint !in listOf("bookmark", "video.php", "audio.php", "reader_notes.php", "reader_decks.php"))
                    return ex.sendResponseHeaders(404, -1)
                val login = p["login"] ?: ""
                val reply = if (p["control"] == null || users[login] != p["control"]) mapOf("status" to "err_unlogged")
                else synchronized(this) {
                    when (endpoint) {
                        "bookmark" -> bookmark(login, p)
                        "video.php", "audio.php" -> chapter(p)
                        "reader_notes.php" -> readerNotes(login, p)
                        else -> readerDecks(login, p)
                    }
                }
                send(ex, json(reply), Charsets.UTF_8)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private val error = mapOf("status" to "error")

    private fun now() = System.currentTimeMillis() / 1000

    /** `action` get/set, `troya`, `state`. The state comes back HTML-escaped, as the reader unescapes it. */
    private fun bookmark(login: String, p: Map<String, String>): Map<String, Any?> {
        val key = login to (p["troya"] ?: return error)
        return when (p["action"]) {
            "get" -> mapOf("status" to "ok", "state" to html(states[key] ?: ""))
            "set" -> { states[key] = p["state"] ?: ""; mapOf("status" to "ok") }
            else -> error
        }
    }

    /** video.php: `troya`, `index`; audio.php: `troya`, `hash`, `filePath` (Base64 of a path). */
    private fun chapter(p: Map<String, String>): Map<String, Any?> {
        val troya = p["troya"] ?: return error
        val dir = File(dataDir, "chapters/$troya")
        val file = if (p.containsKey("index")) {
            dir.listFiles { f -> f.isFile }?.sortedBy { it.name }?.getOrNull(p["index"]!!.toIntOrNull() ?: -1)
        } else {
            // '+' of the unencoded Base64 arrives as a space; the MIME decoder skips the line breaks
            val path = p["filePath"]?.let { String(Base64.getMimeDecoder().decode(it.replace(' ', '+'))) }
            path?.let { File(dir, it.substringAfterLast('/')) }?.takeIf { it.isFile }
        } ?: return mapOf("status" to "err_generate")
        return mapOf("status" to "index", "url" to "https://static.example/chapters/${enc(troya)}/${enc(file.name)}")
    }

    /**
     * `action` get (`troya`, `type`), add (`troya`, `type`, `locator`, `tint`, `description`),
     * edit (`note_id`, `tint`, `description`), delete (`note_id`).
     */
    private fun readerNotes(login: String, p: Map<String, String>): Map<String, Any?> {
        val note = p["note_id"]?.toIntOrNull()?.let { id -> notes.firstOrNull { it.id == id && it.login == login } }
        return when (p["action"]) {
            "get" -> mapOf("status" to "ok", "notes" to notes
                .filter { it.login == login && it.troya == p["troya"] && it.type == p["type"] }
                .map {
                    mapOf(
                        "id" to it.id, "ts" to it.ts, "type" to it.type, "tint" to it.tint.toIntOrNull(),
                        "description" to it.description, "locator" to enc(html(it.locator))
                    )
                })
            "add" -> {
                val n = Note(++lastId, login, p["troya"] ?: return error, p["type"] ?: return error,
                    p["locator"] ?: "", p["tint"] ?: "", p["description"] ?: "", now())
                notes.add(n)
                mapOf("status" to "ok", "id" to n.id, "ts" to n.ts)
            }
            "edit" -> {
                note ?: return error
                note.tint = p["tint"] ?: note.tint
                note.description = p["description"] ?: note.description
                note.ts = now()
                mapOf("status" to "ok", "ts" to note.ts)
            }
            "delete" -> { notes.remove(note ?: return error); mapOf("status" to "ok") }
            else -> error
        }
    }

    /** `action` get (`troya`), add (`troya`, `name`, `flashcards`), edit (`deck_id`, `name`, `flashcards`), delete (`deck_id`). */
    private fun readerDecks(login: String, p: Map<String, String>): Map<String, Any?> {
        val deck = p["deck_id"]?.toIntOrNull()?.let { id -> decks.firstOrNull { it.id == id && it.login == login } }
        return when (p["action"]) {
            "get" -> mapOf("status" to "ok", "decks" to decks
                .filter { it.login == login && it.troya == p["troya"] }
                .map { mapOf("id" to it.id, "ts" to it.ts, "name" to it.name, "flashcards" to enc(html(it.flashcards))) })
            "add" -> {
                val d = Deck(++lastId, login, p["troya"] ?: return error, p["name"] ?: "",
                    p["flashcards"] ?: """{"flashcards":[]}""", now())
                decks.add(d)
                mapOf("status" to "ok", "id" to d.id, "ts" to d.ts)
            }
            "edit" -> {
                deck ?: return error
                deck.name = p["name"] ?: deck.name
                deck.flashcards = p["flashcards"] ?: deck.flashcards
                deck.ts = now()
                mapOf("status" to "ok", "ts" to deck.ts)
            }
            "delete" -> { decks.remove(deck ?: return error); mapOf("status" to "ok") }
            else -> error
        }
    }

    private fun sendFile(ex: HttpExchange, file: File, type: String) {
        if (!file.isFile || !file.canonicalPath.startsWith(dataDir.canonicalPath + File.separator))
            return ex.sendResponseHeaders(404, -1)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun send(ex: HttpExchange, text: String, charset: Charset) {
        val bytes = text.toByteArray(charset)
        ex.responseHeaders.set("Content-Type", "application/json; charset=" + charset.name())
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Form fields, decoded leniently: '+' is a space, a '%' not followed by two hex digits stays. */
    private fun params(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun decode(s: String): String {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val hex = if (c == '%' && i + 2 < s.length) s.substring(i + 1, i + 3)
                .takeIf { h -> h.all { Character.digit(it, 16) >= 0 } }?.toInt(16) else null
            when {
                hex != null -> { out.write(hex); i += 3 }
                c == '+' -> { out.write(' '.code); i++ }
                else -> { out.write(c.toString().toByteArray(Charsets.UTF_8)); i++ }
            }
        }
        return out.toString(Charsets.UTF_8)
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    // JSON text; characters the reply's charset cannot hold are written as \u escapes
    private fun json(v: Any?, charset: Charset = Charsets.UTF_8): String = when (v) {
        null -> "null"
        is Number, is Boolean -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value, charset) }
        is List<*> -> v.joinToString(",", "[", "]") { json(it, charset) }
        else -> buildString {
            val encoder = charset.newEncoder()
            append('"')
            for (c in v.toString()) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' || !encoder.canEncode(c) -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
