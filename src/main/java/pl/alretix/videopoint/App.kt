/*
 * Sets up shared services once, when the application process starts. It builds a Streamer that can
 * also open PDFs, opens the database and wraps each DAO in its own repository. It then gives the
 * streamer, the video repository and the navigator preferences store to ReaderInitRepository.
 * Other code reads these repositories through the App instance. Each has a private setter, so it
 * is assigned only in onCreate, and reading one before onCreate has run throws
 * UninitializedPropertyAccessException.
 */
package pl.alretix.videopoint

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import org.readium.adapters.pdfium.document.PdfiumDocumentFactory
import org.readium.r2.streamer.Streamer
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.db.repositories.ParamRepository
import pl.alretix.videopoint.db.repositories.PlayerBookmarkRepository
import pl.alretix.videopoint.db.repositories.ReaderRepository
import pl.alretix.videopoint.db.repositories.UserRepository
import pl.alretix.videopoint.db.repositories.VideoRepository
import pl.alretix.videopoint.reader.ReaderInitRepository

class App : Application() {

    /**
     * The preferencesDataStore delegate keeps one DataStore for this file name, shared by every
     * Context that uses this property. Because the extension is declared inside App, only this
     * class can reach it, and it does so with App itself as the receiver.
     */
    private val Context.navigatorPreferences: DataStore<Preferences> by preferencesDataStore(name = "navigator-preferences")

    lateinit var
            videoRepository: VideoRepository
        private set
    lateinit var
            readerRepository: ReaderRepository
        private set
    lateinit var
            paramRepository: ParamRepository
        private set
    lateinit var
            playerBookmarkRepository: PlayerBookmarkRepository
        private set
    lateinit var
            userRepository: UserRepository
        private set

    lateinit var readerInitRepository: ReaderInitRepository
        private set

    override fun onCreate() {
        super.onCreate()

        val streamer = Streamer(
            context = this,
            pdfFactory = PdfiumDocumentFactory(this),
        )

        val database = VideopointDatabase.getDatabase(this)
        videoRepository = VideoRepository(database.videoDao())
        readerRepository = ReaderRepository(database.readerDao())
        paramRepository = ParamRepository(database.paramDao())
        playerBookmarkRepository = PlayerBookmarkRepository(database.playerBookmarkDao())
        userRepository = UserRepository(database.userDao())

        // Must run after videoRepository is assigned above, since the lateinit value is read here
        // and would throw if still unset.
        readerInitRepository = ReaderInitRepository(
            streamer,
            videoRepository,
            navigatorPreferences
        )

    }
}
