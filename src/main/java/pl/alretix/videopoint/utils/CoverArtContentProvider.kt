package pl.alretix.videopoint.utils

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.graphics.scale
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import pl.alretix.videopoint.R

const val DOWNLOAD_TIMEOUT_SECONDS = 30L

/**
 * A ContentProvider for downloading and caching cover art using the Glide library.
 * [mapUri] maps an original cover art uri to a content uri of this provider. When that content uri is opened,
 * the original uri is loaded by Glide and stored as a file in the app cache directory.
 * If loading fails, a placeholder image is served instead.
 */
class CoverArtContentProvider : ContentProvider() {

	companion object {
		/**
		 * Held only in memory, so mappings are lost when the process dies. Later opens of those
		 * uris then get the placeholder.
		 */
		private val uriMap = ConcurrentHashMap<Uri, Uri>()

		/**
		 * The leading slash is dropped and other slashes become colons, e.g. "/covers/a/b.jpg"
		 * becomes path "covers:a:b.jpg". A uri without a path maps to Uri.EMPTY.
		 */
		fun mapUri(uri: Uri) = uri.encodedPath?.substring(1)?.replace('/', ':')?.let {
			Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority("pl.alretix.videopoint").path(it).build().also { key -> uriMap[key] = uri }
		} ?: Uri.EMPTY
	}

	override fun onCreate(): Boolean = true

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = context?.let { context ->
		val file = cacheFile(context.cacheDir, uri.path!!)
		if (!file.exists()) {
			try {
				val foundUri = uriMap[uri] ?: throw FileNotFoundException(uri.path)
				// Glide's disk and memory caches are bypassed, so the file in cacheDir is the only
				// copy. The call blocks for up to DOWNLOAD_TIMEOUT_SECONDS, and a timeout ends in
				// the placeholder branch.
				val bitmap = Glide.with(context.applicationContext)
					.asBitmap().load(foundUri)
					.apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
					.format(DecodeFormat.PREFER_ARGB_8888)
					.skipMemoryCache(true)
					.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
					.get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				// createNewFile returns false when the file already exists, so an existing file is
				// never overwritten.
				if (bitmap != null && file.createNewFile()) {
					FileOutputStream(file).use { stream ->
						bitmap.scale(bitmap.width, bitmap.height, false).compress(Bitmap.CompressFormat.JPEG, 100, stream)
						stream.flush()
					}
				}
			} catch (e: Exception) {
				e.printStackTrace()
				// A cache file left unfinished by a failed write is not served later.
				file.delete()
				val placeholderFile = cacheFile(
					context.cacheDir,
					"${uri.path!!.substringBefore(".jpg")}_placeholder.jpg"
				)
				if (placeholderFile.createNewFile()) {
					FileOutputStream(placeholderFile).use { stream ->
						BitmapFactory.decodeResource(context.resources, R.drawable.blank_cover)
							.apply { compress(Bitmap.CompressFormat.JPEG, 100, stream) }
						stream.flush()
					}
				}
				placeholderFile.deleteOnExit()
				return ParcelFileDescriptor.open(placeholderFile, ParcelFileDescriptor.MODE_READ_ONLY)
			}
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
	}

	private fun cacheFile(cacheDir: File, path: String): File {
		val base = cacheDir.canonicalFile
		val file = File(base, path).canonicalFile
		// Canonicalising resolves "..", so any path outside cacheDir, or cacheDir itself, is
		// rejected.
		if (!file.path.startsWith(base.path + File.separator)) throw FileNotFoundException(path)
		return file
	}

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

	override fun getType(uri: Uri): String? = null

	override fun insert(uri: Uri, values: ContentValues?): Uri? = null
}
