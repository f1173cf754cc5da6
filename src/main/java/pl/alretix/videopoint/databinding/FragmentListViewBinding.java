/*
 * Binds the views of the fragment_list_view layout: its FrameLayout root, plus a RecyclerView, an
 * empty-list LinearLayout, an ImageView and two TextViews. inflate builds the tree and passes its
 * root to bind. bind finds the five children by ID and returns a binding with every field set, or
 * throws a NullPointerException naming the first missing ID. The root is also exposed as
 * tabcontent, so the binding holds six distinct views across seven references.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.alretix.videopoint.R;

public final class FragmentListViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout emptyListLayout;

  @NonNull
  public final ImageView listIcon;

  @NonNull
  public final TextView listInfo;

  @NonNull
  public final TextView listLabel;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Only bind creates instances, and only once all five child views have been found.
   */
  private FragmentListViewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout emptyListLayout, @NonNull ImageView listIcon,
      @NonNull TextView listInfo, @NonNull TextView listLabel, @NonNull RecyclerView listView,
      @NonNull FrameLayout tabcontent) {
    this.rootView = rootView;
    this.emptyListLayout = emptyListLayout;
    this.listIcon = listIcon;
    this.listInfo = listInfo;
    this.listLabel = listLabel;
    this.listView = listView;
    this.tabcontent = tabcontent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and attaching is done with addView below, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListViewBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // The five child lookups run in order. A break on any null leaves id naming that view and
    // skips to the throw, so a layout missing both list_icon and list_view reports list_icon.
    missingId: {
      id = R.id.empty_list_layout;
      LinearLayout emptyListLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyListLayout == null) {
        break missingId;
      }

      id = R.id.list_icon;
      ImageView listIcon = ViewBindings.findChildViewById(rootView, id);
      if (listIcon == null) {
        break missingId;
      }

      id = R.id.list_info;
      TextView listInfo = ViewBindings.findChildViewById(rootView, id);
      if (listInfo == null) {
        break missingId;
      }

      id = R.id.list_label;
      TextView listLabel = ViewBindings.findChildViewById(rootView, id);
      if (listLabel == null) {
        break missingId;
      }

      id = R.id.list_view;
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // tabcontent is the root rather than a child, so it needs no lookup and cannot be missing;
      // the cast needs a FrameLayout root.
      FrameLayout tabcontent = (FrameLayout) rootView;

      return new FragmentListViewBinding((FrameLayout) rootView, emptyListLayout, listIcon,
          listInfo, listLabel, listView, tabcontent);
    }
    // getResourceName turns the ID into its package:id/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
