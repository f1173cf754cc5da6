/*
 * Binds the item_toc layout, whose ConstraintLayout root also serves as the layout field. inflate
 * builds the tree and calls bind. bind finds four children by id in order, throwing on the first
 * missing, and then takes layout straight from the root instead of searching for it. rootView and
 * layout therefore refer to the same object.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.alretix.videopoint.R;

public final class ItemTocBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chapter;

  @NonNull
  public final ImageButton expand;

  @NonNull
  public final FrameLayout expandOverlay;

  @NonNull
  public final ImageView indentation;

  /**
   * The same object getRoot returns, since bind fills it from the root itself.
   */
  @NonNull
  public final ConstraintLayout layout;

  /**
   * Private, so every instance passes through bind's checks first.
   */
  private ItemTocBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chapter,
      @NonNull ImageButton expand, @NonNull FrameLayout expandOverlay,
      @NonNull ImageView indentation, @NonNull ConstraintLayout layout) {
    this.rootView = rootView;
    this.chapter = chapter;
    this.expand = expand;
    this.expandOverlay = expandOverlay;
    this.indentation = indentation;
    this.layout = layout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTocBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the root must be added to a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false defers attaching to the addView below; attachToParent true with a null parent throws
    // there.
    View root = inflater.inflate(R.layout.item_toc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTocBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Only four ids are checked; the root is never searched for, so layout cannot be the missing
    // view reported.
    missingId: {
      id = R.id.chapter;
      TextView chapter = ViewBindings.findChildViewById(rootView, id);
      if (chapter == null) {
        break missingId;
      }

      id = R.id.expand;
      ImageButton expand = ViewBindings.findChildViewById(rootView, id);
      if (expand == null) {
        break missingId;
      }

      id = R.id.expand_overlay;
      FrameLayout expandOverlay = ViewBindings.findChildViewById(rootView, id);
      if (expandOverlay == null) {
        break missingId;
      }

      id = R.id.indentation;
      ImageView indentation = ViewBindings.findChildViewById(rootView, id);
      if (indentation == null) {
        break missingId;
      }

      // Taken by cast, not lookup, because this view is the root and not one of its children.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // Both casts act on the same object, so a root other than ConstraintLayout throws
      // ClassCastException at the first.
      return new ItemTocBinding((ConstraintLayout) rootView, chapter, expand, expandOverlay,
          indentation, layout);
    }
    // If expand is missing, chapter was found, id is R.id.expand, and the message names that
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
