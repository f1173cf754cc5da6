/*
 * Binds the item_search layout, a ConstraintLayout root holding a chapter text, a search icon and
 * a result text. inflate creates the tree and passes it to bind, which finds the three children in
 * order and returns the binding or throws on the first one absent.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.alretix.videopoint.R;

public final class ItemSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chapter;

  @NonNull
  public final ImageView iconSearch;

  @NonNull
  public final TextView searchResult;

  /**
   * Reachable only through bind, so every field is non-null.
   */
  private ItemSearchBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chapter,
      @NonNull ImageView iconSearch, @NonNull TextView searchResult) {
    this.rootView = rootView;
    this.chapter = chapter;
    this.iconSearch = iconSearch;
    this.searchResult = searchResult;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to derive layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; addView below does so only when asked, and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run chapter, icon_search, search_result; a break at any step skips the rest.
    missingId: {
      id = R.id.chapter;
      TextView chapter = ViewBindings.findChildViewById(rootView, id);
      if (chapter == null) {
        break missingId;
      }

      id = R.id.icon_search;
      ImageView iconSearch = ViewBindings.findChildViewById(rootView, id);
      if (iconSearch == null) {
        break missingId;
      }

      id = R.id.search_result;
      TextView searchResult = ViewBindings.findChildViewById(rootView, id);
      if (searchResult == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new ItemSearchBinding((ConstraintLayout) rootView, chapter, iconSearch, searchResult);
    }
    // With icon_search absent, chapter is found first, id stays at R.id.icon_search, and its
    // resource name fills the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
