/*
 * Binds the views of the fragment_flashcard_list layout: a toolbar, a RecyclerView and an
 * empty-list LinearLayout under a CoordinatorLayout root. Callers get a binding from inflate,
 * which inflates the layout and hands off to bind, or call bind directly on an existing tree. bind
 * fills every field or throws, naming the first ID it did not find.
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

public final class FragmentFlashcardListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout emptyListLayout;

  @NonNull
  public final RecyclerView flashcardRecycler;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Reached only from bind, once all three views have been found.
   */
  private FragmentFlashcardListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout emptyListLayout, @NonNull RecyclerView flashcardRecycler,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptyListLayout = emptyListLayout;
    this.flashcardRecycler = flashcardRecycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params; addView below does the attaching, so
    // a null parent with attachToParent true is not allowed.
    View root = inflater.inflate(R.layout.fragment_flashcard_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardListBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // Each failed lookup breaks out with id still set, skipping the constructor call. For example,
    // a missing flashcard_recycler stops the search before toolbar is checked.
    missingId: {
      id = R.id.empty_list_layout;
      LinearLayout emptyListLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyListLayout == null) {
        break missingId;
      }

      id = R.id.flashcard_recycler;
      RecyclerView flashcardRecycler = ViewBindings.findChildViewById(rootView, id);
      if (flashcardRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast rather than looked up; it must be a CoordinatorLayout.
      return new FragmentFlashcardListBinding((CoordinatorLayout) rootView, emptyListLayout,
          flashcardRecycler, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
