// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.asset.FileAsset
// (written from this project's call sites).
package org.readium.r2.shared.publication.asset

import java.io.File
import org.readium.r2.shared.util.mediatype.MediaType

/** A publication stored in a local [file]; its media type is sniffed when not given. */
class FileAsset(val file: File, val mediaType: MediaType? = null) {
    val name: String get() = file.name
}
