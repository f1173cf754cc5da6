/*
 * Wraps an inflated item_highlight tree, rooted at a ConstraintLayout, and exposes its eight
 * required child views as final fields so callers need no repeated lookups. Both inflate overloads
 * hand the new tree to bind. bind resolves each child by id in a fixed order and returns a fully
 * filled binding, or throws on the first id it cannot find. Once built, an instance only holds
 * references and never changes them.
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

public final class ItemHighlightBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chapter;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView iconNote;

  @NonNull
  public final ImageButton overflow;

  @NonNull
  public final FrameLayout overflowOverlay;

  @NonNull
  public final TextView page;

  @NonNull
  public final TextView quote;

  /**
   * Typed as plain View, so any view class placed under quote_tint satisfies bind.
   */
  @NonNull
  public final View quoteTint;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private ItemHighlightBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chapter,
      @NonNull TextView description, @NonNull ImageView iconNote, @NonNull ImageButton overflow,
      @NonNull FrameLayout overflowOverlay, @NonNull TextView page, @NonNull TextView quote,
      @NonNull View quoteTint) {
    this.rootView = rootView;
    this.chapter = chapter;
    this.description = description;
    this.iconNote = iconNote;
    this.overflow = overflow;
    this.overflowOverlay = overflowOverlay;
    this.page = page;
    this.quote = quote;
    this.quoteTint = quoteTint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHighlightBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching; the root is left without a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the parent, when given, only supplies layout params
    // here. Attaching happens below on request, and attachToParent true needs a non-null parent or
    // addView throws.
    View root = inflater.inflate(R.layout.item_highlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHighlightBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Every lookup sets id first, so a break leaves id naming the view that failed; views after it
    // are never searched.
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

      id = R.id.icon_note;
      ImageView iconNote = ViewBindings.findChildViewById(rootView, id);
      if (iconNote == null) {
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

      id = R.id.page;
      TextView page = ViewBindings.findChildViewById(rootView, id);
      if (page == null) {
        break missingId;
      }

      id = R.id.quote;
      TextView quote = ViewBindings.findChildViewById(rootView, id);
      if (quote == null) {
        break missingId;
      }

      id = R.id.quote_tint;
      View quoteTint = ViewBindings.findChildViewById(rootView, id);
      if (quoteTint == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout, else ClassCastException.
      return new ItemHighlightBinding((ConstraintLayout) rootView, chapter, description, iconNote,
          overflow, overflowOverlay, page, quote, quoteTint);
    }
    // For example, with icon_note absent, chapter and description are found, id stays at
    // R.id.icon_note, and the message ends with that id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
