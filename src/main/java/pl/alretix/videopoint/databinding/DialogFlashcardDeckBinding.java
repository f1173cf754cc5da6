/*
 * Gives typed access to the dialog_flashcard_deck layout: a TextInputEditText, its TextInputLayout
 * and two MaterialButtons under a LinearLayout root. inflate creates the tree without attaching
 * through the inflater and passes the root to bind. bind finds all four views by id or throws,
 * naming the first missing one.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pl.alretix.videopoint.R;

public final class DialogFlashcardDeckBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editText;

  @NonNull
  public final MaterialButton negative;

  @NonNull
  public final MaterialButton positive;

  @NonNull
  public final TextInputLayout textInputLayout;

  /**
   * Private, so every instance comes from bind with four views already checked for null.
   */
  private DialogFlashcardDeckBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editText, @NonNull MaterialButton negative,
      @NonNull MaterialButton positive, @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.editText = editText;
    this.negative = negative;
    this.positive = positive;
    this.textInputLayout = textInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent, the inflater only builds the root's LayoutParams; attaching happens through
   * addView, which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static DialogFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_flashcard_deck, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFlashcardDeckBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // DialogEpubNoteBinding binds the same ids: edit_text, negative, positive and
      // text_input_layout. Lookups search only under this rootView, so the two layouts do not
      // clash.
      id = R.id.edit_text;
      TextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.negative;
      MaterialButton negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.positive;
      MaterialButton positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
        break missingId;
      }

      id = R.id.text_input_layout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      // This cast runs only after all four lookups succeed and throws ClassCastException if the
      // layout's root element is not a LinearLayout.
      return new DialogFlashcardDeckBinding((LinearLayout) rootView, editText, negative, positive,
          textInputLayout);
    }
    // The message shows the full resource name, e.g. "pl.alretix.videopoint:id/positive".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
