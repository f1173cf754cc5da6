package pl.alretix.videopoint.views.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A DialogFragment showing a Material alert dialog whose custom view is a ViewBinding. The
 * binding is made with the dialog, onConfigDialog adds title and buttons, and onBindingCreated runs
 * once the dialog and the view exist.
 */
abstract class ViewBindingDialogFragment<VB : ViewBinding> : DialogFragment() {
    private var binding: VB? = null
    private val lifecycleObjects = mutableListOf<LifecycleObject<VB, *>>()

    abstract fun onCreateBinding(inflater: LayoutInflater): VB

    open fun onBindingCreated(binding: VB, savedInstanceState: Bundle?) {}

    open fun onDestroyBinding(binding: VB) {}

    open fun onConfigDialog(builder: AlertDialog.Builder) {}

    fun requireBinding(): VB =
        requireNotNull(binding) { "ViewBinding used outside of the view's lifetime" }

    fun <T> lifecycleObject(create: (VB) -> T): LifecycleObject<VB, T> =
        LifecycleObject(::requireBinding, create).also { lifecycleObjects.add(it) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val newBinding = onCreateBinding(LayoutInflater.from(builder.context))
        binding = newBinding
        builder.setView(newBinding.root)
        onConfigDialog(builder)
        return builder.create()
    }

    // Returning the root gives the fragment a view lifecycle; the alert dialog places the view in
    // its custom panel when it is shown.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        requireBinding().root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindingCreated(requireBinding(), savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onDestroyBinding(requireBinding())
        lifecycleObjects.forEach { it.release() }
        binding = null
    }
}
