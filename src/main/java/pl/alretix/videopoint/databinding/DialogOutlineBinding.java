/*
 * Gives typed access to the two TextViews of the dialog_outline layout, whose root is a
 * NestedScrollView. inflate creates the tree and passes its root to bind. bind finds both views by
 * id and returns the binding, or throws naming the missing id.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.alretix.videopoint.R;

public final class DialogOutlineBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView actionDelete;

  @NonNull
  public final TextView header;

  /**
   * Private; bind is the only caller and has already checked both views for null.
   */
  private DialogOutlineBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView actionDelete, @NonNull TextView header) {
    this.rootView = rootView;
    this.actionDelete = actionDelete;
    this.header = header;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOutlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOutlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attachToParent is true, the parent must be non-null,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.dialog_outline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOutlineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.action_delete;
      TextView actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a NestedScrollView; any other type throws
      // ClassCastException here.
      return new DialogOutlineBinding((NestedScrollView) rootView, actionDelete, header);
    }
    // This reports action_delete before header if both are absent, e.g.
    // "pl.alretix.videopoint:id/action_delete".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a returned binding has no null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
