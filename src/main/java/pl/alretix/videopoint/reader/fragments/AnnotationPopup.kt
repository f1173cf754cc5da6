/*
 * Shows a note dialog anchored at the bottom of the screen, either to edit an existing highlight
 * or to create one from the navigator's current text selection. For an existing highlight, each
 * tint change is saved at once through the view model, the positive button saves the tint and the
 * edited text, and the negative button deletes the highlight. Without a highlight, the selection
 * is captured and cleared first, the chosen tint is kept in a local variable, and only the
 * positive button inserts a highlight. Each button path that closes the dialog goes through
 * dismissAnnotationPopup, which also ends the action mode and hides the keyboard.
 */
package pl.alretix.videopoint.reader.fragments

import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.readium.r2.navigator.SelectableNavigator
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogEpubNoteBinding
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.utils.isLandscape

suspend fun BaseReaderFragment.showAnnotationPopupCoroutine(highlight: ReaderBookmark?) {
    // Returns without showing anything when the fragment is no longer attached to an activity.
    val activity = activity ?: return
    val binding = DialogEpubNoteBinding.inflate(layoutInflater)
    val dialog = MaterialAlertDialogBuilder(activity)
        .setView(binding.root)
        .create()
        .apply {
            window?.run {
                setGravity(Gravity.BOTTOM)
                // In landscape the width wraps its content; in portrait the dialog fills the
                // screen width.
                setLayout(
                    if (requireContext().isLandscape()) WindowManager.LayoutParams.WRAP_CONTENT else
                        WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    if (highlight != null) {
        binding.editText.setText(highlight.description)

        val tintRadioGroup = binding.tintRadioGroup
        // highlightTints maps radio button ids to tint values. The matching button is checked
        // before the listener is attached, so this pre-check saves nothing.
        for ((resId, tint) in viewModel.highlightTints) {
            if (highlight.tint == tint) {
                tintRadioGroup.check(resId)
            }
        }
        // An unknown id falls back to a random tint. This save keeps the stored description, not
        // the text being edited.
        tintRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedTint = viewModel.highlightTints[checkedId] ?: viewModel.highlightTints.values.random()
            viewModel.updateHighlight(highlight.id!!, selectedTint, highlight.description ?: "", highlight.syncId!!)
        }

        binding.positive.setOnClickListener {
            val selectedTint = viewModel.highlightTints[binding.tintRadioGroup.checkedRadioButtonId] ?: viewModel.highlightTints.values.random()
            val description = binding.editText.text.toString()
            viewModel.updateHighlight(highlight.id!!, selectedTint, description, highlight.syncId!!)
            dismissAnnotationPopup(dialog, this)
        }

        binding.negative.setOnClickListener {
            val description = highlight.description
            // A highlight that has a note asks for confirmation before it is deleted; one without
            // a note is deleted at once.
            if (!description.isNullOrEmpty()) {
                val alert = MaterialAlertDialogBuilder(requireContext(),
                        R.style.Theme_VDP_Dialog_Background)

                with(alert) {
                    setMessage(requireContext().getString(R.string.delete_note_message))
                    setPositiveButton(R.string.delete) { confirmDialog, _ ->
                        viewModel.deleteReaderBookmark(highlight.id!!, highlight.syncId!!)
                        confirmDialog.dismiss()
                        // Inside with(alert), plain this refers to the builder, so the fragment is
                        // named explicitly.
                        dismissAnnotationPopup(dialog, this@showAnnotationPopupCoroutine)
                    }
                    setNegativeButton(R.string.keep) { confirmDialog, _ ->
                        confirmDialog.dismiss()
                    }
                }.create().show()
            } else {
                viewModel.deleteReaderBookmark(highlight.id!!, highlight.syncId!!)
                dismissAnnotationPopup(dialog, this@showAnnotationPopupCoroutine)
            }
        }
    } else {
        // Starts with a random tint checked. If the listener later gets an unknown id, the
        // previous tint stays selected.
        var selectedTintId: Int = viewModel.highlightTints.keys.random()
        var selectedTint: Int = viewModel.highlightTints[selectedTintId]!!
        // Returns before any dialog is shown when the navigator cannot select text or nothing is
        // selected.
        val selectableNavigator = navigator as? SelectableNavigator ?: return
        val selection = selectableNavigator.currentSelection() ?: return

        // The selection's locator is already held in selection, so clearing the highlight on
        // screen doesn't lose it.
        selectableNavigator.clearSelection()

        with(binding.tintRadioGroup) {
            check(selectedTintId)
            setOnCheckedChangeListener { _, checkedId ->
                viewModel.highlightTints[checkedId]?.let {
                    selectedTint = it
                }
            }
        }

        binding.positive.setOnClickListener {
            val description = binding.editText.text.toString()
            viewModel.insertHighlight(selection.locator, selectedTint, description)
            dismissAnnotationPopup(dialog, this)
        }

        // Cancelling inserts nothing.
        binding.negative.setOnClickListener {
            dismissAnnotationPopup(dialog, this)
        }
    }

    dialog.show()
    with(binding.editText) {
        requestFocus()
        // The keyboard is requested 200 ms after show() rather than immediately.
        this.postDelayed({
            inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }, 200L)
    }
}

private fun dismissAnnotationPopup(dialog: AlertDialog, fragment: BaseReaderFragment) {
    dialog.dismiss()
    // Ends the text-selection action mode, if one is active.
    fragment.actionMode?.finish()
    // requireView throws if the fragment's view has already been destroyed.
    fragment.inputMethodManager.hideSoftInputFromWindow(
            fragment.requireView().windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
    )
}
