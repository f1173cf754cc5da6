/*
 * Binds one flashcard deck layout: a ConstraintLayout root holding a deck icon, name and count
 * texts, and an overflow ImageButton with a FrameLayout overlay. Either inflate overload leads to
 * bind, which resolves the five children in alphabetical order of ID and returns a binding only if
 * every one is present. Otherwise it throws a NullPointerException naming the first ID it could
 * not find.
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
public final class ItemFlashcardDeckBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final ImageView iconFlashcardDeck;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageButton overflow;

  @NonNull
  public final FrameLayout overflowOverlay;

  /**
   * count and name are both TextViews, so bind must pass them in this order. A swap would compile
   * and would show the name where the count belongs.
   */
  private ItemFlashcardDeckBinding(@NonNull ConstraintLayout rootView, @NonNull TextView count,
      @NonNull ImageView iconFlashcardDeck, @NonNull TextView name,
      @NonNull ImageButton overflow, @NonNull FrameLayout overflowOverlay) {
    this.rootView = rootView;
    this.count = count;
    this.iconFlashcardDeck = iconFlashcardDeck;
    this.name = name;
    this.overflow = overflow;
    this.overflowOverlay = overflowOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. The explicit addView afterward is what honors
    // attachToParent, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.item_flashcard_deck, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFlashcardDeckBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break leaves the failing ID behind for the
    // message. For example, if only overflow_overlay is missing, the first four lookups pass and
    // the message ends in pl.alretix.videopoint:id/overflow_overlay.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.icon_flashcard_deck;
      ImageView iconFlashcardDeck = ViewBindings.findChildViewById(rootView, id);
      if (iconFlashcardDeck == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // This reuses the overflow ID also used by ItemBookmarkBinding. The search stays within
      // rootView, so the two layouts do not interfere.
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

      // Reached only when all five lookups succeed. The root must be a ConstraintLayout or this
      // cast throws ClassCastException.
      return new ItemFlashcardDeckBinding((ConstraintLayout) rootView, count, iconFlashcardDeck, name, overflow, overflowOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
