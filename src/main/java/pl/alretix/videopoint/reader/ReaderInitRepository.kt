/*
 * Opens a publication file with a Readium streamer, recovers a starting position from a stored
 * bookmark, and builds EPUB or PDF reader setup data that is kept in memory per troya. open wraps
 * openThrowing so that any exception becomes a Try failure, and the result is read back through
 * get. close removes the entry and closes its publication, so each successful open is meant to be
 * paired with a close.
 */
package pl.alretix.videopoint.reader

import android.app.Activity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.io.File
import org.json.JSONObject
import org.readium.adapters.pdfium.navigator.PdfiumEngineProvider
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.util.Try
import org.readium.r2.streamer.Streamer
import pl.alretix.videopoint.db.repositories.VideoRepository
import pl.alretix.videopoint.reader.preferences.EpubPreferencesManagerFactory
import pl.alretix.videopoint.reader.preferences.PdfiumPreferencesManagerFactory

class ReaderInitRepository(
    private val streamer: Streamer,
    private val videoRepository: VideoRepository,
    private val preferencesDataStore: DataStore<Preferences>
) {
    /**
     * Opened publications keyed by troya. An entry stays until [close] is called for it.
     */
    private val repository: MutableMap<String, ReaderInitData> = mutableMapOf()

    fun get(troya: String): ReaderInitData? = repository[troya]

    object CancellationException : Exception()

    /**
     * A failed bookmark lookup, a missing file (require throws IllegalArgumentException), a
     * streamer error or an unsupported format all come back as Try.failure rather than being
     * thrown.
     */
    suspend fun open(troya: String, path: String, activity: Activity): Try<Unit, Exception> {
        return try {
            openThrowing(troya, path, activity)
            Try.success(Unit)
        } catch (e: Exception) {
            Try.failure(e)
        }
    }

    private suspend fun openThrowing(troya: String, path: String, activity: Activity) {
        // A repeated open for the same troya returns at once, without reading the bookmark or the
        // file again.
        if (repository.keys.contains(troya)) {
            return
        }

        val locator = videoRepository.getBookmarkForTroya(troya)

        val file = File(path)
        require(file.exists())

        val asset = FileAsset(file)

        val publication = streamer.open(asset, allowUserInteraction = true, sender = activity).getOrThrow()

        // The bookmark is either "<format>;<locator JSON>" or holds a total progression
        // right after a "reading_progress:" entry; any parse failure means no initial locator.
        val initialLocator = try {
            // For example, "epub;{...}" splits into ["epub", "{...}"], and list[1] is parsed as
            // locator JSON. A null bookmark throws here and ends as a null locator.
            val list = locator!!.split(";")
            if ((publication.conformsTo(Publication.Profile.EPUB) && list[0] == "epub") ||
                (publication.conformsTo(Publication.Profile.PDF) && list[0] == "pdf")
            ) {
                Locator.fromJSON(JSONObject(list[1]))
            } else {
                // For example, with ["x", "reading_progress:", "0.4"], indexOf gives 1, so "0.4"
                // is read. If the entry is absent, indexOf is -1, so list[0] is parsed instead.
                val totalProgression =
                    list[list.indexOf("reading_progress:") + 1].toDouble()
                // This picks the first position at or past the saved progression, and gives null
                // when none reaches it.
                publication.positions().find { it.locations.totalProgression!! >= totalProgression }
            }
        } catch (e: Throwable) {
            null
        }

        // EPUB is checked before PDF, and any other profile throws, which open turns into a
        // failure.
        val readerInitData: VisualReaderInitData = when {
            publication.conformsTo(Publication.Profile.EPUB) -> {
                openEpub(troya, path, publication, initialLocator, locator)
            }

            publication.conformsTo(Publication.Profile.PDF) -> {
                openPdf(troya, path, publication, initialLocator, locator)
            }

            else -> throw Exception("Publication is not supported.")
        }

        // The entry is stored only after setup succeeds, so a failed open leaves nothing cached
        // and a retry opens the file again.
        repository[troya] = readerInitData
    }

    private suspend fun openEpub(
        troya: String,
        publicationPath: String,
        publication: Publication,
        initialLocator: Locator?,
        locator: String?
    ): EpubReaderInitData {
        val preferencesManagerFactory = EpubPreferencesManagerFactory(preferencesDataStore)

        // The preferences manager is keyed by troya and backed by the shared DataStore given to
        // this repository.
        val preferencesManager =
            preferencesManagerFactory.createPreferenceManager(troya)
        val navigatorFactory = EpubNavigatorFactory(publication)

        return EpubReaderInitData(
            troya,
            publicationPath,
            publication,
            initialLocator,
            locator,
            preferencesManager,
            navigatorFactory
        )
    }

    private suspend fun openPdf(
        troya: String,
        publicationPath: String,
        publication: Publication,
        initialLocator: Locator?,
        locator: String?
    ): PdfReaderInitData {
        val preferencesManagerFactory = PdfiumPreferencesManagerFactory(preferencesDataStore)

        val preferencesManager =
            preferencesManagerFactory.createPreferenceManager(troya)
        // Each opened PDF gets its own Pdfium engine provider.
        val engineProvider = PdfiumEngineProvider()
        val navigatorFactory = PdfNavigatorFactory(publication, engineProvider)

        return PdfReaderInitData(
            troya,
            publicationPath,
            publication,
            initialLocator,
            locator,
            preferencesManager,
            navigatorFactory
        )
    }

    fun close(troya: String) {
        // remove returns null for a troya that is not open, so closing it does nothing.
        // EmptyReaderInitData has no publication to close.
        when (val initData = repository.remove(troya)) {
            is PdfReaderInitData, is EpubReaderInitData -> {
                (initData as VisualReaderInitData).publication.close()
            }

            is EmptyReaderInitData -> {}
            null -> {}
        }
    }
}
