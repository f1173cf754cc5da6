/*
 * Binds the views of the fragment_flashcard_summary layout under a ConstraintLayout root: two
 * TextViews (all and result), the LinearLayout result_layout, and the close, repeat and shuffle
 * MaterialButtons. inflate turns the layout into views and passes the root to bind. bind checks
 * each required ID in field order and returns a complete binding, or throws a NullPointerException
 * with the first missing ID.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import pl.alretix.videopoint.R;

public final class FragmentFlashcardSummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView all;

  @NonNull
  public final MaterialButton close;

  @NonNull
  public final MaterialButton repeat;

  @NonNull
  public final TextView result;

  @NonNull
  public final LinearLayout resultLayout;

  @NonNull
  public final MaterialButton shuffle;

  /**
   * Called only from bind after all six lookups succeed, so no field is ever null.
   */
  private FragmentFlashcardSummaryBinding(@NonNull ConstraintLayout rootView, @NonNull TextView all,
      @NonNull MaterialButton close, @NonNull MaterialButton repeat, @NonNull TextView result,
      @NonNull LinearLayout resultLayout, @NonNull MaterialButton shuffle) {
    this.rootView = rootView;
    this.all = all;
    this.close = close;
    this.repeat = repeat;
    this.result = result;
    this.resultLayout = resultLayout;
    this.shuffle = shuffle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlashcardSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment; the caller adds getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlashcardSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. The explicit addView below does the attaching
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_flashcard_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFlashcardSummaryBinding bind(@NonNull View rootView) {
    // Required views are looked up in turn; the ID of the first missing one is reported.
    int id;
    // Lookups stop at the first null. If repeat is missing, result, result_layout and shuffle are
    // never searched, and repeat's ID is the one reported.
    missingId: {
      id = R.id.all;
      TextView all = ViewBindings.findChildViewById(rootView, id);
      if (all == null) {
        break missingId;
      }

      id = R.id.close;
      MaterialButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.repeat;
      MaterialButton repeat = ViewBindings.findChildViewById(rootView, id);
      if (repeat == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      id = R.id.result_layout;
      LinearLayout resultLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultLayout == null) {
        break missingId;
      }

      id = R.id.shuffle;
      MaterialButton shuffle = ViewBindings.findChildViewById(rootView, id);
      if (shuffle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root fails here with
      // ClassCastException.
      return new FragmentFlashcardSummaryBinding((ConstraintLayout) rootView, all, close, repeat,
          result, resultLayout, shuffle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
