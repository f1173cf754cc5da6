/*
 * Holds direct references to the 19 required views of the reader layout, which has a FrameLayout
 * root. Those views are a toolbar and footer, page labels and a page slider, a loader, an overlay,
 * a fragment container, and a text-to-speech control card with its own progress bar and four
 * buttons. inflate creates the layout and hands its root to bind. bind resolves each child in a
 * fixed order and builds the binding only when all 19 are present, so a layout change that drops
 * or renames any of these IDs fails at bind time rather than later.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;

import pl.alretix.videopoint.R;

/**
 * Each public field is final and is assigned once in the constructor, so a binding keeps pointing
 * at the views of the root it was built from. Inflating again needs a new binding.
 */
@SuppressWarnings("all")
public final class FragmentReaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton actionOutline;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final TextView footerPageNumber;

  @NonNull
  public final MaterialDivider footerSeparator;

  @NonNull
  public final FragmentContainerView fragmentReaderContainer;

  @NonNull
  public final CircularProgressIndicator loader;

  @NonNull
  public final ConstraintLayout overlay;

  @NonNull
  public final LinearLayout pageLabels;

  @NonNull
  public final TextView pageNumber;

  @NonNull
  public final Slider pageSlider;

  @NonNull
  public final TextView pagesLeft;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialDivider toolbarSeparator;

  @NonNull
  public final MaterialCardView ttsControls;

  @NonNull
  public final LinearProgressIndicator ttsLoader;

  @NonNull
  public final MaterialButton ttsNext;

  @NonNull
  public final MaterialButton ttsPlayPause;

  @NonNull
  public final MaterialButton ttsPrevious;

  @NonNull
  public final MaterialButton ttsStop;

  /**
   * bind passes the views positionally in this parameter order. Several parameters share a type
   * (five MaterialButtons, three TextViews, two MaterialDividers, two LinearLayouts), so swapping
   * two of them would still compile but would wire the wrong view into a field.
   */
  private FragmentReaderBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton actionOutline, @NonNull LinearLayout footer,
      @NonNull TextView footerPageNumber, @NonNull MaterialDivider footerSeparator,
      @NonNull FragmentContainerView fragmentReaderContainer,
      @NonNull CircularProgressIndicator loader, @NonNull ConstraintLayout overlay,
      @NonNull LinearLayout pageLabels, @NonNull TextView pageNumber, @NonNull Slider pageSlider,
      @NonNull TextView pagesLeft, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialDivider toolbarSeparator, @NonNull MaterialCardView ttsControls,
      @NonNull LinearProgressIndicator ttsLoader, @NonNull MaterialButton ttsNext,
      @NonNull MaterialButton ttsPlayPause, @NonNull MaterialButton ttsPrevious,
      @NonNull MaterialButton ttsStop) {
    this.rootView = rootView;
    this.actionOutline = actionOutline;
    this.footer = footer;
    this.footerPageNumber = footerPageNumber;
    this.footerSeparator = footerSeparator;
    this.fragmentReaderContainer = fragmentReaderContainer;
    this.loader = loader;
    this.overlay = overlay;
    this.pageLabels = pageLabels;
    this.pageNumber = pageNumber;
    this.pageSlider = pageSlider;
    this.pagesLeft = pagesLeft;
    this.toolbar = toolbar;
    this.toolbarSeparator = toolbarSeparator;
    this.ttsControls = ttsControls;
    this.ttsLoader = ttsLoader;
    this.ttsNext = ttsNext;
    this.ttsPlayPause = ttsPlayPause;
    this.ttsPrevious = ttsPrevious;
    this.ttsStop = ttsStop;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no parent from which to build layout parameters, so the
    // root's layout_* attributes are not turned into LayoutParams until some caller adds it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. Attaching happens only through the explicit addView below,
    // which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReaderBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of ID name. When several views are missing, only the first
    // in that order is reported, because the first null breaks out of the block with id still
    // holding that lookup's ID. If a view exists but has a different class than the local
    // variable, the assignment throws ClassCastException instead.
    missingId: {
      id = R.id.action_outline;
      MaterialButton actionOutline = ViewBindings.findChildViewById(rootView, id);
      if (actionOutline == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.footer_page_number;
      TextView footerPageNumber = ViewBindings.findChildViewById(rootView, id);
      if (footerPageNumber == null) {
        break missingId;
      }

      id = R.id.footer_separator;
      MaterialDivider footerSeparator = ViewBindings.findChildViewById(rootView, id);
      if (footerSeparator == null) {
        break missingId;
      }

      id = R.id.fragment_reader_container;
      FragmentContainerView fragmentReaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentReaderContainer == null) {
        break missingId;
      }

      id = R.id.loader;
      CircularProgressIndicator loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.overlay;
      ConstraintLayout overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.page_labels;
      LinearLayout pageLabels = ViewBindings.findChildViewById(rootView, id);
      if (pageLabels == null) {
        break missingId;
      }

      id = R.id.page_number;
      TextView pageNumber = ViewBindings.findChildViewById(rootView, id);
      if (pageNumber == null) {
        break missingId;
      }

      id = R.id.page_slider;
      Slider pageSlider = ViewBindings.findChildViewById(rootView, id);
      if (pageSlider == null) {
        break missingId;
      }

      id = R.id.pages_left;
      TextView pagesLeft = ViewBindings.findChildViewById(rootView, id);
      if (pagesLeft == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_separator;
      MaterialDivider toolbarSeparator = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSeparator == null) {
        break missingId;
      }

      id = R.id.tts_controls;
      MaterialCardView ttsControls = ViewBindings.findChildViewById(rootView, id);
      if (ttsControls == null) {
        break missingId;
      }

      id = R.id.tts_loader;
      LinearProgressIndicator ttsLoader = ViewBindings.findChildViewById(rootView, id);
      if (ttsLoader == null) {
        break missingId;
      }

      id = R.id.tts_next;
      MaterialButton ttsNext = ViewBindings.findChildViewById(rootView, id);
      if (ttsNext == null) {
        break missingId;
      }

      id = R.id.tts_play_pause;
      MaterialButton ttsPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (ttsPlayPause == null) {
        break missingId;
      }

      id = R.id.tts_previous;
      MaterialButton ttsPrevious = ViewBindings.findChildViewById(rootView, id);
      if (ttsPrevious == null) {
        break missingId;
      }

      id = R.id.tts_stop;
      MaterialButton ttsStop = ViewBindings.findChildViewById(rootView, id);
      if (ttsStop == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after every child is found. A layout whose root is
      // some other class therefore passes every lookup and then fails here with
      // ClassCastException.
      return new FragmentReaderBinding((FrameLayout) rootView, actionOutline, footer, footerPageNumber, footerSeparator, fragmentReaderContainer, loader, overlay, pageLabels, pageNumber, pageSlider, pagesLeft, toolbar, toolbarSeparator, ttsControls, ttsLoader, ttsNext, ttsPlayPause, ttsPrevious, ttsStop);
    }
    // Builds the reported name from the ID that failed, e.g. "pl.alretix.videopoint:id/tts_stop"
    // when only that button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
