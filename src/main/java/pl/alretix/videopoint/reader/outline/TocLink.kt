/*
 * Contents tree node: an id, a depth-and-link pair, and child nodes.
 */
package pl.alretix.videopoint.reader.outline

import org.readium.r2.shared.publication.Link

internal data class TocLink(val nodeId: Int, val flatLink : Pair<Int,Link>,
                    val children : MutableList<TocLink> = mutableListOf())
