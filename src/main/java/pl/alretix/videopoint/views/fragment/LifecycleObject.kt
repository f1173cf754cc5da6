package pl.alretix.videopoint.views.fragment

import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A value made from the current binding on first read and dropped when that binding is destroyed,
 * so it never outlives the view it was made from.
 */
class LifecycleObject<VB : ViewBinding, T>(
    private val requireBinding: () -> VB,
    private val create: (VB) -> T
) : ReadOnlyProperty<Any?, T> {
    private var value: T? = null
    private var created = false

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!created) {
            value = create(requireBinding())
            created = true
        }
        return value as T
    }

    fun release() {
        value = null
        created = false
    }
}
