package pl.alretix.videopoint.reader

import org.readium.r2.shared.publication.Publication

/**
 * Sealed, so the when in createReaderFragment covers every subtype without an else branch.
 */
sealed class ReaderInitData {
    abstract val troya: String
    abstract val path: String
    abstract val publication: Publication
}
