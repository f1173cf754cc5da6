/*
 * Bottom sheet offering a delete action for either a bookmark or a note. newInstance stores the
 * kind in the arguments and keeps the delete callback in a field. onBindingCreated uses the kind
 * to pick the header and button texts, and wires the button to run the callback and then close the
 * sheet.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogOutlineBinding
import pl.alretix.videopoint.views.fragment.ViewBindingBottomSheetDialog

class OutlineDialog : ViewBindingBottomSheetDialog<DialogOutlineBinding>() {

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.ACTION_OUTLINE_DIALOG"

        /**
         * It is public, so it can be read outside this class.
         */
        const val KEY_IS_BOOKMARK = ".key.IS_BOOKMARK"

        fun newInstance(
            isBookmark: Boolean,
            onDelete: () -> Unit
        ): OutlineDialog {
            return OutlineDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(KEY_IS_BOOKMARK, isBookmark)
                }
                this.onDelete = onDelete
            }
        }
    }

    private lateinit var onDelete: () -> Unit

    override fun onCreateBinding(inflater: LayoutInflater): DialogOutlineBinding {
        return DialogOutlineBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogOutlineBinding, savedInstanceState: Bundle?) {
        // Rebuilt by the system (rotation, restored process) without newInstance: nothing to report to.
        if (!::onDelete.isInitialized) return dismiss()
        // If the key is missing, the default is true, so the sheet is labelled with the bookmark
        // texts; requireArguments throws if no arguments were set at all.
        val isBookmark = requireArguments().getBoolean(KEY_IS_BOOKMARK, true)

        with(binding) {
            header.text = getString(
                if (isBookmark) R.string.bookmark_actions else R.string.note_actions
            )

            with(actionDelete) {
                text = getString(
                    if (isBookmark) R.string.delete_bookmark else R.string.delete_note
                )

                // The callback runs first and the sheet closes afterwards, so one tap both deletes
                // and closes.
                setOnClickListener {
                    onDelete()
                    requireDialog().dismiss()
                }
            }
        }
    }
}
