/*
 * Exposes the playback-speed sheet as typed fields: a header and its divider, a custom-speed text,
 * a default radio button, five numbered radio options and the RadioGroup. inflate produces the
 * layout and forwards its root to bind. bind locates all ten children and builds the holder only
 * when none is missing. The references are final, so one instance stays tied to the view tree it
 * was bound to.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.radiobutton.MaterialRadioButton;

import pl.alretix.videopoint.R;

/**
 * Holding this object keeps the whole view tree reachable through rootView.
 */
public final class DialogSpeedBottomBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView customSpeed;

  @NonNull
  public final MaterialRadioButton defaultSpeed;

  @NonNull
  public final TextView header;

  @NonNull
  public final MaterialDivider headerDivider;

  @NonNull
  public final MaterialRadioButton option1;

  @NonNull
  public final MaterialRadioButton option2;

  @NonNull
  public final MaterialRadioButton option3;

  @NonNull
  public final MaterialRadioButton option4;

  @NonNull
  public final MaterialRadioButton option5;

  @NonNull
  public final RadioGroup radioGroup;

  private DialogSpeedBottomBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView customSpeed, @NonNull MaterialRadioButton defaultSpeed,
      @NonNull TextView header, @NonNull MaterialDivider headerDivider,
      @NonNull MaterialRadioButton option1, @NonNull MaterialRadioButton option2,
      @NonNull MaterialRadioButton option3, @NonNull MaterialRadioButton option4,
      @NonNull MaterialRadioButton option5, @NonNull RadioGroup radioGroup) {
    this.rootView = rootView;
    this.customSpeed = customSpeed;
    this.defaultSpeed = defaultSpeed;
    this.header = header;
    this.headerDivider = headerDivider;
    this.option1 = option1;
    this.option2 = option2;
    this.option3 = option3;
    this.option4 = option4;
    this.option5 = option5;
    this.radioGroup = radioGroup;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSpeedBottomBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSpeedBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root the parent's layout params without adding
    // it. The explicit addView then attaches it only when attachToParent is true, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_speed_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSpeedBottomBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in this order: custom_speed, default_speed, header, header_divider, option_1 to
    // option_5, then radio_group. The block is left at the first null. For example, if option_3
    // and radio_group are both absent, the message names option_3, because the search ends there.
    missingId: {
      id = R.id.custom_speed;
      TextView customSpeed = ViewBindings.findChildViewById(rootView, id);
      if (customSpeed == null) {
        break missingId;
      }

      id = R.id.default_speed;
      MaterialRadioButton defaultSpeed = ViewBindings.findChildViewById(rootView, id);
      if (defaultSpeed == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_divider;
      MaterialDivider headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.option_1;
      MaterialRadioButton option1 = ViewBindings.findChildViewById(rootView, id);
      if (option1 == null) {
        break missingId;
      }

      id = R.id.option_2;
      MaterialRadioButton option2 = ViewBindings.findChildViewById(rootView, id);
      if (option2 == null) {
        break missingId;
      }

      id = R.id.option_3;
      MaterialRadioButton option3 = ViewBindings.findChildViewById(rootView, id);
      if (option3 == null) {
        break missingId;
      }

      id = R.id.option_4;
      MaterialRadioButton option4 = ViewBindings.findChildViewById(rootView, id);
      if (option4 == null) {
        break missingId;
      }

      id = R.id.option_5;
      MaterialRadioButton option5 = ViewBindings.findChildViewById(rootView, id);
      if (option5 == null) {
        break missingId;
      }

      // radio_group is resolved last. A layout missing only the group still walks through every
      // earlier lookup before failing.
      id = R.id.radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a root other than a NestedScrollView throws
      // ClassCastException here.
      return new DialogSpeedBottomBinding((NestedScrollView) rootView, customSpeed, defaultSpeed,
          header, headerDivider, option1, option2, option3, option4, option5, radioGroup);
    }
    // The numeric id of the missing child becomes its resource name, and the error is raised as
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
