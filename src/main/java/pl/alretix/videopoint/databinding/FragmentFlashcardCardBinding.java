/*
 * Holds typed references to the views of the fragment_flashcard_card layout: two MaterialCardViews
 * with their TextViews, and the no, reverse and yes MaterialButtons. The inflate overloads build
 * the view tree from the layout and hand its root to bind. bind looks up each required child by ID
 * and either returns a binding with every field set or throws, naming the first ID it could not
 * find. Callers keep the binding and reach the views through its public fields, and getRoot
 * returns the top-level ConstraintLayout.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import pl.alretix.videopoint.R;

public final class FragmentFlashcardCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView flashcardBack;

  @NonNull
  public final TextView flashcardBackText;

  @NonNull
  public final MaterialCardView flashcardFront;

  @NonNull
  public final TextView flashcardFrontText;

  @NonNull
  public final MaterialButton no;

  @NonNull
  public final MaterialButton reverse;

  @NonNull
  public final ConstraintLayout tabcontent;

  @NonNull
  public final MaterialButton yes;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found.
   */
  private FragmentFlashcardCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView flashcardBack, @NonNull TextView flashcardBackText,
      @NonNull MaterialCardView flashcardFront, @NonNull TextView flashcardFrontText,
      @NonNull MaterialButton no, @NonNull MaterialButton reverse,
      @NonNull ConstraintLayout tabcontent, @NonNull MaterialButton yes) {
    this.rootView = rootView;
    this.flashcardBack = flashcardBack;
    this.flashcardBackText = flashcardBackText;
    this.flashcardFront = flashcardFront;
    this.flashcardFrontText = flashcardFrontText;
    this.no = no;
    this.reverse = reverse;
    this.tabcontent = tabcontent;
    this.yes = yes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere; the caller adds it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it, and the
    // inflater is always told not to attach. Attaching, when asked, is done by hand with addView,
    // so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_flashcard_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardCardBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // Finding every view returns from inside this labeled block. Any break skips to the throw
    // below, with id still holding the ID that failed.
    missingId: {
      id = R.id.flashcard_back;
      MaterialCardView flashcardBack = ViewBindings.findChildViewById(rootView, id);
      if (flashcardBack == null) {
        break missingId;
      }

      id = R.id.flashcard_back_text;
      TextView flashcardBackText = ViewBindings.findChildViewById(rootView, id);
      if (flashcardBackText == null) {
        break missingId;
      }

      id = R.id.flashcard_front;
      MaterialCardView flashcardFront = ViewBindings.findChildViewById(rootView, id);
      if (flashcardFront == null) {
        break missingId;
      }

      id = R.id.flashcard_front_text;
      TextView flashcardFrontText = ViewBindings.findChildViewById(rootView, id);
      if (flashcardFrontText == null) {
        break missingId;
      }

      id = R.id.no;
      MaterialButton no = ViewBindings.findChildViewById(rootView, id);
      if (no == null) {
        break missingId;
      }

      id = R.id.reverse;
      MaterialButton reverse = ViewBindings.findChildViewById(rootView, id);
      if (reverse == null) {
        break missingId;
      }

      // The tabcontent field is the root itself, not a child, so it needs no lookup. The cast
      // requires the layout's root to be a ConstraintLayout; any other root throws
      // ClassCastException here instead of the missing-view error.
      ConstraintLayout tabcontent = (ConstraintLayout) rootView;

      id = R.id.yes;
      MaterialButton yes = ViewBindings.findChildViewById(rootView, id);
      if (yes == null) {
        break missingId;
      }

      return new FragmentFlashcardCardBinding((ConstraintLayout) rootView, flashcardBack,
          flashcardBackText, flashcardFront, flashcardFrontText, no, reverse, tabcontent, yes);
    }
    // getResourceName turns the numeric ID into its package:type/entry name; for example, a
    // missing yes button gives a message ending in id/yes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
