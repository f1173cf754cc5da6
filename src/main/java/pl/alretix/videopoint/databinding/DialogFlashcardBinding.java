/*
 * Gives typed access to the views of the dialog_flashcard layout: two TextInputEditTexts, each
 * with its own TextInputLayout, and four MaterialButtons. inflate builds the tree and hands the
 * root to bind. bind resolves all eight ids in order and returns a binding only when every one is
 * found; otherwise it throws with the name of the first missing id. The layout's top element must
 * be a ConstraintLayout, because bind casts the root to it.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pl.alretix.videopoint.R;

public final class DialogFlashcardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * editTextBack and editTextFront share a type, as do the two TextInputLayouts, so mixing them up
   * still compiles; each is tied to its own id in bind, such as edit_text_back and
   * edit_text_front.
   */
  @NonNull
  public final TextInputEditText editTextBack;

  @NonNull
  public final TextInputEditText editTextFront;

  @NonNull
  public final MaterialButton flashcardDeck;

  @NonNull
  public final MaterialButton negative;

  @NonNull
  public final MaterialButton positive;

  @NonNull
  public final MaterialButton switchFrontBack;

  @NonNull
  public final TextInputLayout textInputLayoutBack;

  @NonNull
  public final TextInputLayout textInputLayoutFront;

  /**
   * Private and reached only from bind. Its parameter order must match that call, where the paired
   * front and back views could be swapped without a compile error.
   */
  private DialogFlashcardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText editTextBack, @NonNull TextInputEditText editTextFront,
      @NonNull MaterialButton flashcardDeck, @NonNull MaterialButton negative,
      @NonNull MaterialButton positive, @NonNull MaterialButton switchFrontBack,
      @NonNull TextInputLayout textInputLayoutBack, @NonNull TextInputLayout textInputLayoutFront) {
    this.rootView = rootView;
    this.editTextBack = editTextBack;
    this.editTextFront = editTextFront;
    this.flashcardDeck = flashcardDeck;
    this.negative = negative;
    this.positive = positive;
    this.switchFrontBack = switchFrontBack;
    this.textInputLayoutBack = textInputLayoutBack;
    this.textInputLayoutFront = textInputLayoutFront;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root gets no LayoutParams from a
   * container.
   */
  @NonNull
  public static DialogFlashcardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFlashcardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root that bind needs;
    // when attachToParent is true, the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.dialog_flashcard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFlashcardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookup order decides the reported id when several views are absent: edit_text_back is
      // checked first and text_input_layout_front last.
      id = R.id.edit_text_back;
      TextInputEditText editTextBack = ViewBindings.findChildViewById(rootView, id);
      if (editTextBack == null) {
        break missingId;
      }

      id = R.id.edit_text_front;
      TextInputEditText editTextFront = ViewBindings.findChildViewById(rootView, id);
      if (editTextFront == null) {
        break missingId;
      }

      id = R.id.flashcard_deck;
      MaterialButton flashcardDeck = ViewBindings.findChildViewById(rootView, id);
      if (flashcardDeck == null) {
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

      id = R.id.switch_front_back;
      MaterialButton switchFrontBack = ViewBindings.findChildViewById(rootView, id);
      if (switchFrontBack == null) {
        break missingId;
      }

      id = R.id.text_input_layout_back;
      TextInputLayout textInputLayoutBack = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutBack == null) {
        break missingId;
      }

      id = R.id.text_input_layout_front;
      TextInputLayout textInputLayoutFront = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayoutFront == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; a root of any type other than
      // ConstraintLayout makes this cast throw ClassCastException.
      return new DialogFlashcardBinding((ConstraintLayout) rootView, editTextBack, editTextFront,
          flashcardDeck, negative, positive, switchFrontBack, textInputLayoutBack,
          textInputLayoutFront);
    }
    // The message carries the full resource name, e.g. "pl.alretix.videopoint:id/flashcard_deck";
    // only the first missing id in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
