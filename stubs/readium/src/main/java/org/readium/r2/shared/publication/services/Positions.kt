// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.publication.services positions
// service (written from this project's call sites).
package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * The positions of each reading order item: an EPUB resource has one per 1024 characters of its
 * text (at least one), a PDF one per page. Each has its [Locator.Locations.position] (from 1) and
 * [Locator.Locations.totalProgression].
 */
suspend fun Publication.positionsByReadingOrder(): List<List<Locator>> = positionList

/** All positions of the publication, in reading order. */
suspend fun Publication.positions(): List<Locator> = positionList.flatten()
