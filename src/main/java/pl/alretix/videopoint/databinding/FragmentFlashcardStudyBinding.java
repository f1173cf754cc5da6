/*
 * Binds the views of the fragment_flashcard_study layout under a CoordinatorLayout root: an
 * EdgeAppBarLayout, a toolbar, a ViewPager2, a navigation ConstraintLayout, previous and next
 * MaterialButtons, and a position TextView. inflate creates the tree from the layout and passes
 * its root to bind. bind resolves each of the seven children by ID and either returns a binding
 * with all fields set or throws, naming the first ID it could not find. The binding only stores
 * references and adds no behaviour to the views.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import pl.alretix.videopoint.R;
import pl.alretix.videopoint.views.widget.EdgeAppBarLayout;

public final class FragmentFlashcardStudyBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EdgeAppBarLayout appbar;

  @NonNull
  public final ConstraintLayout navigationLayout;

  @NonNull
  public final MaterialButton nextCard;

  @NonNull
  public final TextView position;

  @NonNull
  public final MaterialButton previousCard;

  @NonNull
  public final ViewPager2 studyPager;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so that only bind can create an instance, after checking every lookup.
   */
  private FragmentFlashcardStudyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull EdgeAppBarLayout appbar, @NonNull ConstraintLayout navigationLayout,
      @NonNull MaterialButton nextCard, @NonNull TextView position,
      @NonNull MaterialButton previousCard, @NonNull ViewPager2 studyPager,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.navigationLayout = navigationLayout;
    this.nextCard = nextCard;
    this.position = position;
    this.previousCard = previousCard;
    this.studyPager = studyPager;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardStudyBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent: the root gets no parent layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardStudyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so inflating and attaching are separate steps; parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_flashcard_study, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardStudyBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // All seven lookups must succeed to reach the return inside the block. A break at any step
    // carries id down to the exception.
    missingId: {
      id = R.id.appbar;
      EdgeAppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.navigation_layout;
      ConstraintLayout navigationLayout = ViewBindings.findChildViewById(rootView, id);
      if (navigationLayout == null) {
        break missingId;
      }

      id = R.id.next_card;
      MaterialButton nextCard = ViewBindings.findChildViewById(rootView, id);
      if (nextCard == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.previous_card;
      MaterialButton previousCard = ViewBindings.findChildViewById(rootView, id);
      if (previousCard == null) {
        break missingId;
      }

      id = R.id.study_pager;
      ViewPager2 studyPager = ViewBindings.findChildViewById(rootView, id);
      if (studyPager == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root itself is cast to CoordinatorLayout rather than looked up, so the layout's
      // top-level element must be of that type or this throws ClassCastException.
      return new FragmentFlashcardStudyBinding((CoordinatorLayout) rootView, appbar,
          navigationLayout, nextCard, position, previousCard, studyPager, toolbar);
    }
    // getResourceName maps the numeric ID back to its package:id/entry name; a missing study_pager
    // reports a name ending in id/study_pager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
