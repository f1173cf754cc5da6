/*
 * Holds references to the six required views of the search layout, under a CoordinatorLayout root:
 * a text input, a RecyclerView for results, a label above the list, a progress indicator, a layout
 * for the empty state, and a toolbar. Both inflate overloads funnel into bind, which either
 * returns a fully populated binding or throws naming the first missing ID. Because every field is
 * non-null and final, callers can switch between the loading, empty and list states without null
 * checks.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import pl.alretix.videopoint.R;

@SuppressWarnings("all")
public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout emptySearchLayout;

  @NonNull
  public final TextView listLabel;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TextInputEditText searchEditText;

  @NonNull
  public final RecyclerView searchRecycler;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The arguments arrive positionally from bind. The two LinearLayout/TextView-adjacent parameters
   * (emptySearchLayout and listLabel) are of different types, but a reordering of same-typed views
   * in future would compile silently, so the order here must match the call in bind.
   */
  private FragmentSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout emptySearchLayout, @NonNull TextView listLabel,
      @NonNull CircularProgressIndicator progressIndicator,
      @NonNull TextInputEditText searchEditText, @NonNull RecyclerView searchRecycler,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptySearchLayout = emptySearchLayout;
    this.listLabel = listLabel;
    this.progressIndicator = progressIndicator;
    this.searchEditText = searchEditText;
    this.searchRecycler = searchRecycler;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the caller is responsible for adding getRoot()
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given false even when attachToParent is true, so the inflated root, not
    // parent, is what bind receives. The explicit addView then attaches it, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup leave through a single break, with id recording
    // which ID failed. For example, if search_edit_text is absent, the loop stops there and the
    // message names pl.alretix.videopoint:id/search_edit_text, even if the recycler and toolbar
    // are also absent.
    missingId: {
      id = R.id.empty_search_layout;
      LinearLayout emptySearchLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptySearchLayout == null) {
        break missingId;
      }

      id = R.id.list_label;
      TextView listLabel = ViewBindings.findChildViewById(rootView, id);
      if (listLabel == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.search_edit_text;
      TextInputEditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.search_recycler;
      RecyclerView searchRecycler = ViewBindings.findChildViewById(rootView, id);
      if (searchRecycler == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // This line is reached only when all six lookups succeeded. The cast requires the root of
      // the layout to be a CoordinatorLayout.
      return new FragmentSearchBinding((CoordinatorLayout) rootView, emptySearchLayout, listLabel,
          progressIndicator, searchEditText, searchRecycler, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
