/*
 * Binds the view_action_mode layout, a MaterialCardView root holding eleven required children.
 * These are five Material buttons, a divider, four colour selector radio buttons and the
 * RadioGroup for tints. inflate builds the tree and passes it to bind. bind searches each child by
 * id in a fixed order and returns a binding holding all eleven, or throws on the first id it
 * cannot resolve. The class only stores references; it attaches no listeners and changes no view
 * state.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.radiobutton.MaterialRadioButton;

import pl.alretix.videopoint.R;

/**
 * Exposes every child as a final field, so any one of the eleven being absent from the layout
 * makes bind fail.
 */
public final class ViewActionModeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton addEditNote;

  @NonNull
  public final MaterialButton copyToClipboard;

  @NonNull
  public final MaterialButton delete;

  @NonNull
  public final MaterialDivider horizontalDivider;

  @NonNull
  public final MaterialButton overflow;

  /**
   * The four selector fields are found by their own ids, not through tintRadioGroup, so each is
   * usable whether or not it sits inside that group.
   */
  @NonNull
  public final MaterialRadioButton selectorBlue;

  @NonNull
  public final MaterialRadioButton selectorGreen;

  @NonNull
  public final MaterialRadioButton selectorOrange;

  @NonNull
  public final MaterialRadioButton selectorYellow;

  /**
   * Held beside the four selectors; bind checks it exists but does not link it to them.
   */
  @NonNull
  public final RadioGroup tintRadioGroup;

  @NonNull
  public final MaterialButton translate;

  /**
   * Private, so instances come only from bind with all eleven views already found.
   */
  private ViewActionModeBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton addEditNote, @NonNull MaterialButton copyToClipboard,
      @NonNull MaterialButton delete, @NonNull MaterialDivider horizontalDivider,
      @NonNull MaterialButton overflow, @NonNull MaterialRadioButton selectorBlue,
      @NonNull MaterialRadioButton selectorGreen, @NonNull MaterialRadioButton selectorOrange,
      @NonNull MaterialRadioButton selectorYellow, @NonNull RadioGroup tintRadioGroup,
      @NonNull MaterialButton translate) {
    this.rootView = rootView;
    this.addEditNote = addEditNote;
    this.copyToClipboard = copyToClipboard;
    this.delete = delete;
    this.horizontalDivider = horizontalDivider;
    this.overflow = overflow;
    this.selectorBlue = selectorBlue;
    this.selectorGreen = selectorGreen;
    this.selectorOrange = selectorOrange;
    this.selectorYellow = selectorYellow;
    this.tintRadioGroup = tintRadioGroup;
    this.translate = translate;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionModeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller places getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to addView below, which runs only when attachToParent is true and
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.view_action_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewActionModeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Eleven lookups run in declaration order; each sets id first, so a break reports the failing
    // view and skips all later ones.
    missingId: {
      id = R.id.add_edit_note;
      MaterialButton addEditNote = ViewBindings.findChildViewById(rootView, id);
      if (addEditNote == null) {
        break missingId;
      }

      id = R.id.copy_to_clipboard;
      MaterialButton copyToClipboard = ViewBindings.findChildViewById(rootView, id);
      if (copyToClipboard == null) {
        break missingId;
      }

      id = R.id.delete;
      MaterialButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.horizontal_divider;
      MaterialDivider horizontalDivider = ViewBindings.findChildViewById(rootView, id);
      if (horizontalDivider == null) {
        break missingId;
      }

      id = R.id.overflow;
      MaterialButton overflow = ViewBindings.findChildViewById(rootView, id);
      if (overflow == null) {
        break missingId;
      }

      id = R.id.selector_blue;
      // The selectors are matched by id alone, so their order here only decides which one is
      // reported if several are missing.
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

      id = R.id.tint_radio_group;
      RadioGroup tintRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (tintRadioGroup == null) {
        break missingId;
      }

      id = R.id.translate;
      MaterialButton translate = ViewBindings.findChildViewById(rootView, id);
      if (translate == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a MaterialCardView, else ClassCastException.
      return new ViewActionModeBinding((MaterialCardView) rootView, addEditNote, copyToClipboard,
          delete, horizontalDivider, overflow, selectorBlue, selectorGreen, selectorOrange,
          selectorYellow, tintRadioGroup, translate);
    }
    // With tint_radio_group absent, the ten views before it are found, id holds
    // R.id.tint_radio_group, and translate is never searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
