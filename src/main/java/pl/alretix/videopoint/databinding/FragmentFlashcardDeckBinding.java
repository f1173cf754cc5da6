/*
 * Binds the views of the fragment_flashcard_deck layout: a toolbar, a RecyclerView and an
 * empty-list LinearLayout under a CoordinatorLayout root. inflate builds the tree and passes its
 * root to bind. bind finds each child by ID and either returns the filled binding or throws a
 * NullPointerException naming the first missing ID.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import pl.alretix.videopoint.R;

public final class FragmentFlashcardDeckBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout emptyListLayout;

  @NonNull
  public final RecyclerView flashcardDeckRecycler;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after each view has been found, so the fields are never null.
   */
  private FragmentFlashcardDeckBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout emptyListLayout, @NonNull RecyclerView flashcardDeckRecycler,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptyListLayout = emptyListLayout;
    this.flashcardDeckRecycler = flashcardDeckRecycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardDeckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens with addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_flashcard_deck, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardDeckBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // The first null lookup breaks out of this block and lands on the throw, with id set to that
    // view's ID. Finding all three returns early.
    missingId: {
      id = R.id.empty_list_layout;
      LinearLayout emptyListLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyListLayout == null) {
        break missingId;
      }

      id = R.id.flashcard_deck_recycler;
      RecyclerView flashcardDeckRecycler = ViewBindings.findChildViewById(rootView, id);
      if (flashcardDeckRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast, not looked up; a layout whose root is not a CoordinatorLayout ends in
      // ClassCastException here.
      return new FragmentFlashcardDeckBinding((CoordinatorLayout) rootView, emptyListLayout,
          flashcardDeckRecycler, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
