/*
 * Wraps the activity_reader layout, whose root is itself a FragmentContainerView, so the binding
 * holds one view under two names. inflate builds the tree and hands it to bind, which only casts
 * the root and looks up no children.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import pl.alretix.videopoint.R;

public final class ActivityReaderBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView activityContainer;

  private ActivityReaderBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView activityContainer) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; parent only supplies layout parameters, and
    // the view is added by hand below when asked.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the container, so a layout with another root type fails here with
    // ClassCastException.
    FragmentContainerView activityContainer = (FragmentContainerView) rootView;

    return new ActivityReaderBinding((FragmentContainerView) rootView, activityContainer);
  }
}
