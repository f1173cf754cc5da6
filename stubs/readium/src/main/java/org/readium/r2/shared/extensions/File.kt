// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.extensions file helpers (written
// from this project's call sites).
package org.readium.r2.shared.extensions

import java.io.File

/**
 * Whether [other] lies somewhere below this directory. Both paths are compared as given, so the
 * caller canonicalises them first. A file is not its own parent.
 */
fun File.isParentOf(other: File): Boolean {
    var parent = other.parentFile
    while (parent != null) {
        if (parent == this) return true
        parent = parent.parentFile
    }
    return false
}
