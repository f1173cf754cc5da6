/*
 * Binds the item_player_bookmark layout, a ConstraintLayout root with five required children: a
 * bookmark icon, an overflow button with its overlay frame, and two text views. inflate builds the
 * tree and passes it to bind. bind looks up the children in declaration order and either returns
 * the binding or throws on the first one missing. Callers reach the views through the public final
 * fields and the root through getRoot.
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

public final class ItemPlayerBookmarkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconBookmark;

  @NonNull
  public final ImageButton overflow;

  @NonNull
  public final FrameLayout overflowOverlay;

  @NonNull
  public final TextView position;

  @NonNull
  public final TextView title;

  /**
   * Private: the only path to an instance is bind, after all five lookups succeed.
   */
  private ItemPlayerBookmarkBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView iconBookmark, @NonNull ImageButton overflow,
      @NonNull FrameLayout overflowOverlay, @NonNull TextView position, @NonNull TextView title) {
    this.rootView = rootView;
    this.iconBookmark = iconBookmark;
    this.overflow = overflow;
    this.overflowOverlay = overflowOverlay;
    this.position = position;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, nothing attached, so the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument defers attaching to the addView call below, so attachToParent alone
    // decides it; a true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.item_player_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerBookmarkBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // The order of lookups fixes which missing view is reported when several are absent: the first
    // in this sequence wins.
    missingId: {
      id = R.id.icon_bookmark;
      ImageView iconBookmark = ViewBindings.findChildViewById(rootView, id);
      if (iconBookmark == null) {
        break missingId;
      }

      id = R.id.overflow;
      ImageButton overflow = ViewBindings.findChildViewById(rootView, id);
      if (overflow == null) {
        break missingId;
      }

      id = R.id.overflow_overlay;
      FrameLayout overflowOverlay = ViewBindings.findChildViewById(rootView, id);
      if (overflowOverlay == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ItemPlayerBookmarkBinding((ConstraintLayout) rootView, iconBookmark, overflow,
          overflowOverlay, position, title);
    }
    // If position is missing after three successful lookups, id holds R.id.position and its
    // resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
