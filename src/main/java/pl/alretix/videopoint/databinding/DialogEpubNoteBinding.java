/*
 * Gives typed access to the views of the dialog_epub_note layout: a TextInputEditText inside a
 * TextInputLayout, two MaterialButtons, and four MaterialRadioButtons with a RadioGroup. Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up every required
 * child by id and returns a binding only when all nine are present; otherwise it throws with the
 * name of the first missing id. The layout's top element must be a ConstraintLayout because bind
 * casts the root to that type.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pl.alretix.videopoint.R;

public final class DialogEpubNoteBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot typed as ConstraintLayout, which narrows the plain View that
   * the ViewBinding interface declares.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText editText;

  @NonNull
  public final MaterialButton negative;

  @NonNull
  public final MaterialButton positive;

  @NonNull
  public final MaterialRadioButton selectorBlue;

  @NonNull
  public final MaterialRadioButton selectorGreen;

  @NonNull
  public final MaterialRadioButton selectorOrange;

  @NonNull
  public final MaterialRadioButton selectorYellow;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final RadioGroup tintRadioGroup;

  /**
   * Private, so the only way in is bind, which passes views it has already checked for null; the
   * arguments must stay in the order bind lists them.
   */
  private DialogEpubNoteBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText editText, @NonNull MaterialButton negative,
      @NonNull MaterialButton positive, @NonNull MaterialRadioButton selectorBlue,
      @NonNull MaterialRadioButton selectorGreen, @NonNull MaterialRadioButton selectorOrange,
      @NonNull MaterialRadioButton selectorYellow, @NonNull TextInputLayout textInputLayout,
      @NonNull RadioGroup tintRadioGroup) {
    this.rootView = rootView;
    this.editText = editText;
    this.negative = negative;
    this.positive = positive;
    this.selectorBlue = selectorBlue;
    this.selectorGreen = selectorGreen;
    this.selectorOrange = selectorOrange;
    this.selectorYellow = selectorYellow;
    this.textInputLayout = textInputLayout;
    this.tintRadioGroup = tintRadioGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes produce no LayoutParams and nothing
   * is attached; the caller places getRoot() itself.
   */
  @NonNull
  public static DialogEpubNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEpubNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here. The parent only supplies LayoutParams for the root, and
    // attaching is left to the addView below, so inflate returns the layout's own root, which bind
    // needs, rather than the parent.
    View root = inflater.inflate(R.layout.dialog_epub_note, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEpubNoteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several views are absent: edit_text is
      // checked first and tint_radio_group last.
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

      id = R.id.selector_blue;
      MaterialRadioButton selectorBlue = ViewBindings.findChildViewById(rootView, id);
      if (selectorBlue == null) {
        break missingId;
      }

      id = R.id.selector_green;
      MaterialRadioButton selectorGreen = ViewBindings.findChildViewById(rootView, id);
      if (selectorGreen == null) {
        break missingId;
      }

      id = R.id.selector_orange;
      MaterialRadioButton selectorOrange = ViewBindings.findChildViewById(rootView, id);
      if (selectorOrange == null) {
        break missingId;
      }

      id = R.id.selector_yellow;
      MaterialRadioButton selectorYellow = ViewBindings.findChildViewById(rootView, id);
      if (selectorYellow == null) {
        break missingId;
      }

      id = R.id.text_input_layout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.tint_radio_group;
      RadioGroup tintRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (tintRadioGroup == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; if the layout's root is not a
      // ConstraintLayout, this cast throws ClassCastException instead of the missing-view message.
      return new DialogEpubNoteBinding((ConstraintLayout) rootView, editText, negative, positive,
          selectorBlue, selectorGreen, selectorOrange, selectorYellow, textInputLayout,
          tintRadioGroup);
    }
    // The message carries the full resource name, e.g. "pl.alretix.videopoint:id/selector_blue",
    // rather than a raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Because a missing view fails here at bind time, a returned binding has no null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
