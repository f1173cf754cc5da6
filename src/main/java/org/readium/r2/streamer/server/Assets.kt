/*
 * Maps URL path prefixes to folders inside the APK's assets and opens the asset a request path
 * points to. Each call to add registers a prefix and a folder, and find uses that list. Find
 * removes basePath from the request path, takes the first entry whose prefix matches and resolves
 * the rest of the path inside that entry's folder. It rejects paths that leave the folder and
 * picks a media type from the file extension. It then opens the asset on the IO dispatcher.
 */
package org.readium.r2.streamer.server

import android.content.res.AssetManager
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlin.io.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.extensions.isParentOf
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * Serves a list of assets.
 */
internal class Assets(
    private val assetManager: AssetManager,
    private val basePath: String,
    private val fallbackMediaType: MediaType = MediaType.BINARY
) {
    /**
     * Pairs of URL prefix and canonical folder, newest first, so a later add takes priority over
     * an earlier one whose prefix also matches.
     */
    private val assets = mutableListOf<Pair<String, File>>()

    data class ServedAsset(
        val stream: InputStream,
        val mediaType: MediaType
    )

    fun add(href: String, path: String) {
        // The leading slash makes the path absolute, so canonicalFile collapses ".." against the
        // root rather than the working directory; find strips that slash again before opening.
        assets.add(0, Pair(href, File("/$path").canonicalFile))
    }

    suspend fun find(uri: Uri): ServedAsset? {
        val path = uri.path
            ?: return null
        val relativePath = path.removePrefix(basePath)

        for ((href, file) in assets) {
            if (relativePath.startsWith(href)) {
                // Example: add("/fonts", "readium/fonts") and a relative path "/fonts/a.otf" give
                // "/readium/fonts/a.otf", which is opened as "readium/fonts/a.otf".
                val childFile = File(file, relativePath.removePrefix(href)).canonicalFile

                // Ensures the requested file is the asset itself or a child of it.
                if (file != childFile && !file.isParentOf(childFile)) continue

                val type = MediaType.of(fileExtension = childFile.extension) ?: fallbackMediaType

                // The first entry that passes the check ends the search: a missing file returns
                // null here without trying the other entries.
                return withContext(Dispatchers.IO) {
                    try {
                        ServedAsset(
                            stream = assetManager.open(childFile.path.removePrefix("/")),
                            mediaType = type
                        )
                    } catch (e: FileNotFoundException) {
                        null
                    }
                }
            }
        }

        return null
    }
}
