/*
 * Binds one flashcard layout, a MaterialCardView root with a front and a back TextView. bind
 * resolves the two texts, back first, and either returns the binding or throws naming the missing
 * ID.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import pl.alretix.videopoint.R;

@SuppressWarnings("all")
public final class ItemFlashcardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView flashcardBack;

  @NonNull
  public final TextView flashcardFront;

  private ItemFlashcardBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView flashcardBack, @NonNull TextView flashcardFront) {
    this.rootView = rootView;
    this.flashcardBack = flashcardBack;
    this.flashcardFront = flashcardFront;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFlashcardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFlashcardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflation, so a true value with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.item_flashcard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFlashcardBinding bind(@NonNull View rootView) {
    int id;
    // Because flashcard_back is looked up first, a layout missing both texts reports
    // pl.alretix.videopoint:id/flashcard_back.
    missingId: {
      id = R.id.flashcard_back;
      TextView flashcardBack = ViewBindings.findChildViewById(rootView, id);
      if (flashcardBack == null) {
        break missingId;
      }

      id = R.id.flashcard_front;
      TextView flashcardFront = ViewBindings.findChildViewById(rootView, id);
      if (flashcardFront == null) {
        break missingId;
      }

      // Both texts are TextViews, so swapping these two arguments would compile but exchange the
      // front and back fields.
      return new ItemFlashcardBinding((MaterialCardView) rootView, flashcardBack, flashcardFront);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
