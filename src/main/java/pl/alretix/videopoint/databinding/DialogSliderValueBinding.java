/*
 * Binds the slider dialog that also shows a value label, exposing header, slider and value as
 * final, non-null fields. Control runs from inflate through bind. bind finds each child by id
 * before creating the holder.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import pl.alretix.videopoint.R;

public final class DialogSliderValueBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView header;

  @NonNull
  public final Slider slider;

  @NonNull
  public final TextView value;

  private DialogSliderValueBinding(@NonNull ConstraintLayout rootView, @NonNull TextView header,
      @NonNull Slider slider, @NonNull TextView value) {
    this.rootView = rootView;
    this.header = header;
    this.slider = slider;
    this.value = value;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSliderValueBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSliderValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that parent-based layout params still apply. The root is added
    // to parent only when requested, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_slider_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSliderValueBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out leaves id on the view that was not found. For example, a missing value label is
    // reported only after header and slider were found.
    missingId: {
      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.slider;
      Slider slider = ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root view is not a ConstraintLayout.
      return new DialogSliderValueBinding((ConstraintLayout) rootView, header, slider, value);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
