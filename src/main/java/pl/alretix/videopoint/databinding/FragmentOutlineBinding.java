/*
 * Holds direct references to the views of the outline layout: a CoordinatorLayout root with an app
 * bar, a toolbar, a tab strip and a ViewPager2. Callers either inflate the layout through one of
 * the inflate overloads, both of which end in bind, or pass an already inflated root to bind. bind
 * looks up each required child once. It either returns a binding whose fields are all non-null or
 * throws, so code holding a binding can read its fields without null checks.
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

@SuppressWarnings("all")
public final class FragmentOutlineBinding implements ViewBinding {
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

  private FragmentOutlineBinding(@NonNull CoordinatorLayout rootView,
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
  public static FragmentOutlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOutlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given false for attaching, so parent only supplies layout parameters, and
    // the returned view is the inflated root rather than parent. Passing attachToParent true with
    // a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_outline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOutlineBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break out of this block it still names the view
    // that was not found. For example, a layout without the pager reports
    // pl.alretix.videopoint:id/outline_pager.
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

      return new FragmentOutlineBinding((CoordinatorLayout) rootView, appbar, outlinePager,
          tabLayout, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
