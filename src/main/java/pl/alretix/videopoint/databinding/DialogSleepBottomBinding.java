/*
 * Holds typed references to the sleep-timer sheet's header, its three dividers and its seven text
 * options, all found under one scrolling root. The inflate overloads create the layout and defer
 * to bind. bind looks up all eleven children before the constructor runs, so any instance is
 * complete. Nothing is mutable after construction, and getRoot hands back the NestedScrollView
 * given to bind.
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

import com.google.android.material.divider.MaterialDivider;

import pl.alretix.videopoint.R;

/**
 * Each public field is final and non-null once bind succeeds, so listeners can be set on any of
 * them without checks.
 */
public final class DialogSleepBottomBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialDivider chapterDivider;

  @NonNull
  public final TextView header;

  @NonNull
  public final MaterialDivider headerDivider;

  @NonNull
  public final TextView sleep15;

  @NonNull
  public final TextView sleep30;

  @NonNull
  public final TextView sleep60;

  @NonNull
  public final TextView sleepCustom;

  @NonNull
  public final TextView sleepEndChapter;

  @NonNull
  public final TextView sleepEndNextChapter;

  @NonNull
  public final TextView sleepOff;

  @NonNull
  public final MaterialDivider sleepOffDivider;

  private DialogSleepBottomBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialDivider chapterDivider, @NonNull TextView header,
      @NonNull MaterialDivider headerDivider, @NonNull TextView sleep15, @NonNull TextView sleep30,
      @NonNull TextView sleep60, @NonNull TextView sleepCustom, @NonNull TextView sleepEndChapter,
      @NonNull TextView sleepEndNextChapter, @NonNull TextView sleepOff,
      @NonNull MaterialDivider sleepOffDivider) {
    this.rootView = rootView;
    this.chapterDivider = chapterDivider;
    this.header = header;
    this.headerDivider = headerDivider;
    this.sleep15 = sleep15;
    this.sleep30 = sleep30;
    this.sleep60 = sleep60;
    this.sleepCustom = sleepCustom;
    this.sleepEndChapter = sleepEndChapter;
    this.sleepEndNextChapter = sleepEndNextChapter;
    this.sleepOff = sleepOff;
    this.sleepOffDivider = sleepOffDivider;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience form for the case where no container exists yet. It is equivalent to passing a
   * null parent and false.
   */
  @NonNull
  public static DialogSleepBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSleepBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params here. Attaching happens in the next
    // step, and only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_sleep_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSleepBottomBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order, from chapter_divider to sleep_off_divider, and the first
    // null stops the search. For example, a layout lacking both sleep_30 and sleep_off reports
    // sleep_30, since sleep_off is never reached.
    missingId: {
      id = R.id.chapter_divider;
      MaterialDivider chapterDivider = ViewBindings.findChildViewById(rootView, id);
      if (chapterDivider == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_divider;
      MaterialDivider headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.sleep_15;
      TextView sleep15 = ViewBindings.findChildViewById(rootView, id);
      if (sleep15 == null) {
        break missingId;
      }

      id = R.id.sleep_30;
      TextView sleep30 = ViewBindings.findChildViewById(rootView, id);
      if (sleep30 == null) {
        break missingId;
      }

      id = R.id.sleep_60;
      TextView sleep60 = ViewBindings.findChildViewById(rootView, id);
      if (sleep60 == null) {
        break missingId;
      }

      id = R.id.sleep_custom;
      TextView sleepCustom = ViewBindings.findChildViewById(rootView, id);
      if (sleepCustom == null) {
        break missingId;
      }

      id = R.id.sleep_end_chapter;
      TextView sleepEndChapter = ViewBindings.findChildViewById(rootView, id);
      if (sleepEndChapter == null) {
        break missingId;
      }

      id = R.id.sleep_end_next_chapter;
      TextView sleepEndNextChapter = ViewBindings.findChildViewById(rootView, id);
      if (sleepEndNextChapter == null) {
        break missingId;
      }

      id = R.id.sleep_off;
      TextView sleepOff = ViewBindings.findChildViewById(rootView, id);
      if (sleepOff == null) {
        break missingId;
      }

      id = R.id.sleep_off_divider;
      MaterialDivider sleepOffDivider = ViewBindings.findChildViewById(rootView, id);
      if (sleepOffDivider == null) {
        break missingId;
      }

      // The root is cast rather than searched for. A root that is not a NestedScrollView fails
      // here with ClassCastException, even after every child was found.
      return new DialogSleepBottomBinding((NestedScrollView) rootView, chapterDivider, header,
          headerDivider, sleep15, sleep30, sleep60, sleepCustom, sleepEndChapter,
          sleepEndNextChapter, sleepOff, sleepOffDivider);
    }
    // getResourceName turns the numeric id of the first missing view into its resource name for
    // the message. The failure is raised as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
