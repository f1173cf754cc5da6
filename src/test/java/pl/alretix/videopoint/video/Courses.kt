package pl.alretix.videopoint.video

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Course folders as the Dart side lays them out: `<name>/<name>.json` lists the chapters, and a
 * downloaded chapter is the file `<seolink>mp4` beside it.
 */
object Courses {

    /** A folder [name] whose json lists [chapters] as (seolink, title, time). */
    fun folder(context: Context, name: String, chapters: List<Triple<String, String, String>>): File {
        val dir = File(context.filesDir, "videos/$name").apply { deleteRecursively(); mkdirs() }
        val files = JSONArray()
        chapters.forEach { (seolink, title, time) ->
            files.put(JSONObject().put("seolink", seolink).put("title", title).put("time", time))
        }
        File(dir, "$name.json").writeText(JSONObject().put("files", files).toString())
        return dir
    }

    /** A chapter downloaded as DownloadService writes it: an EncryptedFile under the default key. */
    fun encryptedChapter(context: Context, file: File, seconds: Int) {
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedFile.Builder(context, file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
            .build().openFileOutput().use { it.write(alaw(seconds)) }
    }

    /**
     * A WAV of 8 kHz A-law sound whose header announces [seconds] and which holds [dataSeconds] of
     * it. Robolectric has no A-law decoder, so the player enables no renderer and its position runs
     * on the (Robolectric) system clock: a chapter takes as long as the test idles. Read through an
     * EncryptedFile, whose length the player does not learn, the duration is the announced one.
     */
    fun alaw(seconds: Int, dataSeconds: Int = 1): ByteArray {
        val rate = 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + rate * seconds); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(6); putShort(1); putInt(rate); putInt(rate)
            putShort(1); putShort(8)
            put("data".toByteArray()); putInt(rate * seconds)
        }
        return ByteArrayOutputStream().apply {
            write(header.array()); write(ByteArray(rate * dataSeconds) { 0xD5.toByte() })
        }.toByteArray()
    }
}
