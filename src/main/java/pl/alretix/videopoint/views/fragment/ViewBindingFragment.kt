/*
 * Holds a fragment's ViewBinding only for the view's lifetime, setting it in onCreateView and
 * clearing it in onDestroyView, and ties LifecycleObject values to that same span. Subclasses read
 * the binding through requireBinding, which throws IllegalArgumentException when no view exists.
 * They register per-view values through lifecycleObject.
 */
package pl.alretix.videopoint.views.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * A Fragment whose view is a ViewBinding: made in onCreateBinding, handed to onBindingCreated once
 * the view exists and to onDestroyBinding before it goes.
 */
abstract class ViewBindingFragment<VB : ViewBinding> : Fragment() {
    private var binding: VB? = null
    private val lifecycleObjects = mutableListOf<LifecycleObject<VB, *>>()

    abstract fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): VB

    open fun onBindingCreated(binding: VB, savedInstanceState: Bundle?) {}

    open fun onDestroyBinding(binding: VB) {}

    fun requireBinding(): VB =
        requireNotNull(binding) { "ViewBinding used outside of the view's lifetime" }

    /**
     * Each value is built lazily from the current binding and released together with it, so a
     * later view gets a freshly built value.
     */
    fun <T> lifecycleObject(create: (VB) -> T): LifecycleObject<VB, T> =
        LifecycleObject(::requireBinding, create).also { lifecycleObjects.add(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateBinding(inflater, savedInstanceState).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindingCreated(requireBinding(), savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The order matters here: onDestroyBinding and the releases still see the binding, which
        // is nulled only afterwards.
        onDestroyBinding(requireBinding())
        lifecycleObjects.forEach { it.release() }
        binding = null
    }
}
