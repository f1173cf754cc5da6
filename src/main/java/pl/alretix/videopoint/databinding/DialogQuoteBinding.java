/*
 * Gives typed access to the quote dialog's two buttons, two text views and tab bar, so callers
 * need not look each one up by id. Both inflate overloads build the view tree and pass its root to
 * bind. bind resolves every child first and only then builds the holder, so an instance never
 * holds a missing view. The fields are set once and never change.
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
import com.google.android.material.tabs.TabLayout;

import pl.alretix.videopoint.R;

public final class DialogQuoteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton negative;

  @NonNull
  public final MaterialButton positive;

  @NonNull
  public final TextView quote;

  @NonNull
  public final TextView quoteWarning;

  @NonNull
  public final TabLayout tabLayout;

  private DialogQuoteBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton negative,
      @NonNull MaterialButton positive, @NonNull TextView quote, @NonNull TextView quoteWarning,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.negative = negative;
    this.positive = positive;
    this.quote = quote;
    this.quoteWarning = quoteWarning;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root gets no layout params from a container and is left
   * unattached.
   */
  @NonNull
  public static DialogQuoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQuoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach false still lets the parent supply layout params.
    // The addView below attaches the root only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_quote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQuoteBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id tried, so leaving this block lets the code below name the view
    // that was not found. If both quote and tab_layout are absent, the message names quote,
    // because the search stops at the first miss.
    missingId: {
      id = R.id.negative;
      MaterialButton negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.positive;
      MaterialButton positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
        break missingId;
      }

      id = R.id.quote;
      TextView quote = ViewBindings.findChildViewById(rootView, id);
      if (quote == null) {
        break missingId;
      }

      id = R.id.quote_warning;
      TextView quoteWarning = ViewBindings.findChildViewById(rootView, id);
      if (quoteWarning == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed in is not a ConstraintLayout.
      return new DialogQuoteBinding((ConstraintLayout) rootView, negative, positive, quote,
          quoteWarning, tabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
