/*
 * Binds the item_video_playlist layout, a ConstraintLayout root holding a download button, a
 * download progress indicator and two text views for duration and title. inflate creates the tree
 * and hands it to bind. bind resolves the four children in declaration order and returns a binding
 * with all of them, or throws for the first id not found.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;

import pl.alretix.videopoint.R;

public final class ItemVideoPlaylistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton downloadButton;

  /**
   * Typed as the Material LinearProgressIndicator, so the view at download_progress_bar must be of
   * that class.
   */
  @NonNull
  public final LinearProgressIndicator downloadProgressBar;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, after confirming each of the four views exists.
   */
  private ItemVideoPlaylistBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton downloadButton,
      @NonNull LinearProgressIndicator downloadProgressBar, @NonNull TextView duration,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.downloadButton = downloadButton;
    this.downloadProgressBar = downloadProgressBar;
    this.duration = duration;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does when attachToParent is true, and then parent
    // must not be null.
    View root = inflater.inflate(R.layout.item_video_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoPlaylistBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookup order is download_button, download_progress_bar, duration, title; the first null
    // stops the search.
    missingId: {
      id = R.id.download_button;
      MaterialButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.download_progress_bar;
      LinearProgressIndicator downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new ItemVideoPlaylistBinding((ConstraintLayout) rootView, downloadButton,
          downloadProgressBar, duration, title);
    }
    // For example, with duration missing, the two download views are found, id holds
    // R.id.duration, and that resource's name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
