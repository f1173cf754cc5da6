// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.util.MapWithDefaultCompanion
// (written from this project's call sites).
package org.readium.r2.shared.util

/**
 * A companion for an enum-like type that looks its elements up by key, falling back to [default]
 * for an unknown or null key.
 */
open class MapWithDefaultCompanion<K, E>(
    elements: Array<E>,
    keySelector: (E) -> K,
    val default: E
) {
    private val map: Map<K, E> = elements.associateBy(keySelector)

    fun get(key: K?): E = key?.let { map[it] } ?: default

    operator fun invoke(key: K?): E = get(key)
}
