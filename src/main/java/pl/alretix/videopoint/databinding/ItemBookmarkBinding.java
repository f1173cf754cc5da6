/*
 * Binds one bookmark layout: a ConstraintLayout root holding a bookmark icon, chapter, page and
 * description texts, and an overflow ImageButton with a FrameLayout overlay. inflate creates the
 * layout and bind resolves its six children in alphabetical order of ID, returning a binding only
 * when all are found. getRoot exposes the root under its concrete ConstraintLayout type.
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

@SuppressWarnings("all")
public final class ItemBookmarkBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the ViewBinding contract
   * to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chapter;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView iconBookmark;

  @NonNull
  public final ImageButton overflow;

  @NonNull
  public final FrameLayout overflowOverlay;

  @NonNull
  public final TextView page;

  private ItemBookmarkBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chapter,
      @NonNull TextView description, @NonNull ImageView iconBookmark,
      @NonNull ImageButton overflow, @NonNull FrameLayout overflowOverlay,
      @NonNull TextView page) {
    this.rootView = rootView;
    this.chapter = chapter;
    this.description = description;
    this.iconBookmark = iconBookmark;
    this.overflow = overflow;
    this.overflowOverlay = overflowOverlay;
    this.page = page;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater apply the parent's layout parameters without
    // attaching. addView below attaches only on request and throws if parent is null.
    View root = inflater.inflate(R.layout.item_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookmarkBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so the exception after the block names exactly the view that
    // was missing. For example, a layout without the page text reports
    // pl.alretix.videopoint:id/page.
    missingId: {
      id = R.id.chapter;
      TextView chapter = ViewBindings.findChildViewById(rootView, id);
      if (chapter == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon_bookmark;
      ImageView iconBookmark = ViewBindings.findChildViewById(rootView, id);
      if (iconBookmark == null) {
        break missingId;
      }

      // The same overflow and overflow_overlay ID constants are also resolved by
      // ItemFlashcardDeckBinding. That works because each lookup is confined to the given
      // rootView.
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

      id = R.id.page;
      TextView page = ViewBindings.findChildViewById(rootView, id);
      if (page == null) {
        break missingId;
      }

      // Returned only after all six children are non-null. The cast throws ClassCastException if
      // the root is not a ConstraintLayout.
      return new ItemBookmarkBinding((ConstraintLayout) rootView, chapter, description, iconBookmark, overflow, overflowOverlay, page);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
