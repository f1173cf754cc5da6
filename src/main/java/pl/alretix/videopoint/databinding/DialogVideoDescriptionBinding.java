/*
 * Binds the video description dialog: title, author, info and description text, a cover image, a
 * divider and a circular loader, all inside a scrolling root. inflate builds the tree and then
 * calls bind. bind finds all seven children by id before constructing the holder, so no field is
 * ever null. The instance keeps these references fixed for its whole life.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import pl.alretix.videopoint.R;
import pl.alretix.videopoint.views.widget.StyledImageView;

public final class DialogVideoDescriptionBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView author;

  /**
   * Typed as StyledImageView, so the layout's cover element must be that class or a subclass for
   * this field to be assigned.
   */
  @NonNull
  public final StyledImageView cover;

  @NonNull
  public final TextView description;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final TextView info;

  @NonNull
  public final CircularProgressIndicator loader;

  @NonNull
  public final TextView title;

  private DialogVideoDescriptionBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView author, @NonNull StyledImageView cover, @NonNull TextView description,
      @NonNull MaterialDivider divider, @NonNull TextView info,
      @NonNull CircularProgressIndicator loader, @NonNull TextView title) {
    this.rootView = rootView;
    this.author = author;
    this.cover = cover;
    this.description = description;
    this.divider = divider;
    this.info = info;
    this.loader = loader;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVideoDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only to give the root layout params. Attaching is a separate step and
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_video_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVideoDescriptionBinding bind(@NonNull View rootView) {
    int id;
    // The search ends at the first view not found, and id is left on that view's id. For example,
    // if both cover and title are missing, the error names cover, which is checked second.
    missingId: {
      id = R.id.author;
      TextView author = ViewBindings.findChildViewById(rootView, id);
      if (author == null) {
        break missingId;
      }

      id = R.id.cover;
      StyledImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.loader;
      CircularProgressIndicator loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView fails here with ClassCastException.
      return new DialogVideoDescriptionBinding((NestedScrollView) rootView, author, cover,
          description, divider, info, loader, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
