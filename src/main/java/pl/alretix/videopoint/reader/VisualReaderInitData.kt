package pl.alretix.videopoint.reader

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * The constructor is private, so only classes declared inside this one can extend it.
 */
abstract class VisualReaderInitData private constructor(
    override val troya: String,
    override val path: String,
    override val publication: Publication,
    val initialLocation: Locator,
    val bookmark: String?
) : ReaderInitData()
