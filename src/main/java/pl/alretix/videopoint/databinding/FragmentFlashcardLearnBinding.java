/*
 * Binds the views of the fragment_flashcard_learn layout: an EdgeAppBarLayout, a toolbar, a
 * TabLayout and a ViewPager2 under a CoordinatorLayout root. Inflating and binding are separate
 * steps, so a tree inflated elsewhere can also be bound. inflate builds the tree and calls bind,
 * while bind on its own accepts any existing root view. bind returns only when all four children
 * are present; otherwise it throws with the first missing ID.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import pl.alretix.videopoint.R;
import pl.alretix.videopoint.views.widget.EdgeAppBarLayout;

public final class FragmentFlashcardLearnBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EdgeAppBarLayout appbar;

  @NonNull
  public final ViewPager2 outlinePager;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The fields are set once here and are final, so a binding always points at the views of a
   * single inflated tree.
   */
  private FragmentFlashcardLearnBinding(@NonNull CoordinatorLayout rootView,
      @NonNull EdgeAppBarLayout appbar, @NonNull ViewPager2 outlinePager,
      @NonNull TabLayout tabLayout, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.outlinePager = outlinePager;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardLearnBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardLearnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand below, so parent must be non-null when it is true.
    View root = inflater.inflate(R.layout.fragment_flashcard_learn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardLearnBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // Lookups run in the order appbar, outline_pager, tab_layout, toolbar. If appbar and toolbar
    // are both absent, only appbar is reported, because the first break ends the search.
    missingId: {
      id = R.id.appbar;
      EdgeAppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.outline_pager;
      ViewPager2 outlinePager = ViewBindings.findChildViewById(rootView, id);
      if (outlinePager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentFlashcardLearnBinding((CoordinatorLayout) rootView, appbar, outlinePager,
          tabLayout, toolbar);
    }
    // getResourceName gives the package:id/entry name of the failing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
