package pl.alretix.videopoint.reader

import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication

/**
 * Sealed, so the when in createReaderFragment covers every subtype without an else branch.
 */
sealed class ReaderInitData {
    abstract val troya: String
    abstract val path: String
    abstract val publication: Publication
}

/**
 * Stands for a publication that is not open (no init data for the troya): an empty publication,
 * whose empty reading order makes ReaderActivity finish.
 */
class EmptyReaderInitData(
    override val troya: String,
    override val path: String
) : ReaderInitData() {
    override val publication: Publication = Publication(Manifest())
}
