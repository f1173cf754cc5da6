/*
 * Base for bottom sheet dialogs whose content comes from a ViewBinding that the subclass builds in
 * onCreateBinding. The binding is held only from onCreateView to onDestroyView. onBindingCreated
 * receives it once the view is created, and requireBinding throws IllegalArgumentException when it
 * is called outside that span.
 */
package pl.alretix.videopoint.views.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet whose content is a ViewBinding, handed to onBindingCreated once the view exists.
 */
abstract class ViewBindingBottomSheetDialog<VB : ViewBinding> : BottomSheetDialogFragment() {
    private var binding: VB? = null

    abstract fun onCreateBinding(inflater: LayoutInflater): VB

    open fun onBindingCreated(binding: VB, savedInstanceState: Bundle?) {}

    fun requireBinding(): VB =
        requireNotNull(binding) { "ViewBinding used outside of the view's lifetime" }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateBinding(inflater).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindingCreated(requireBinding(), savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the old view be collected while the fragment itself lives
        // on.
        binding = null
    }
}
