/*
 * Maps the activity_settings layout to typed fields, so callers reach its app bar, toolbar, scroll
 * view and preference rows without their own lookups. inflate creates the tree and always ends in
 * bind, which finds each child in a fixed order and wraps each included row by passing it to
 * ItemHeaderBinding.bind or ItemPreferenceBinding.bind. Every looked-up view is required: the
 * first absent id stops bind and is reported by resource name in a NullPointerException, so a
 * binding that is returned has every lookup satisfied.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import pl.alretix.videopoint.R;
import pl.alretix.videopoint.views.widget.EdgeAppBarLayout;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout's root, cast from the inflated view in bind and returned unchanged by getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EdgeAppBarLayout appBar;

  /**
   * Header and preference fields hold nested bindings rather than raw views, built from each
   * included row's root view.
   */
  @NonNull
  public final ItemHeaderBinding headerPlayerOptions;

  @NonNull
  public final ItemHeaderBinding headerReading;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final ItemPreferenceBinding preferenceDownloadOnlyWifi;

  @NonNull
  public final ItemPreferenceBinding preferenceOfflineMode;

  @NonNull
  public final ItemPreferenceBinding preferencePictureInPicture;

  @NonNull
  public final ItemPreferenceBinding preferenceRotateScreen;

  @NonNull
  public final ItemPreferenceBinding preferenceSkipBackwards;

  @NonNull
  public final ItemPreferenceBinding preferenceSkipForwards;

  @NonNull
  public final ItemPreferenceBinding preferenceUseTrackDuration;

  @NonNull
  public final ItemPreferenceBinding preferenceUseVolumeKeys;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after every required view has been found, so each field is assigned once
   * from a non-null lookup.
   */
  private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull EdgeAppBarLayout appBar, @NonNull ItemHeaderBinding headerPlayerOptions,
      @NonNull ItemHeaderBinding headerReading, @NonNull NestedScrollView nestedScrollView,
      @NonNull ItemPreferenceBinding preferenceDownloadOnlyWifi,
      @NonNull ItemPreferenceBinding preferenceOfflineMode,
      @NonNull ItemPreferenceBinding preferencePictureInPicture,
      @NonNull ItemPreferenceBinding preferenceRotateScreen,
      @NonNull ItemPreferenceBinding preferenceSkipBackwards,
      @NonNull ItemPreferenceBinding preferenceSkipForwards,
      @NonNull ItemPreferenceBinding preferenceUseTrackDuration,
      @NonNull ItemPreferenceBinding preferenceUseVolumeKeys, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.headerPlayerOptions = headerPlayerOptions;
    this.headerReading = headerReading;
    this.nestedScrollView = nestedScrollView;
    this.preferenceDownloadOnlyWifi = preferenceDownloadOnlyWifi;
    this.preferenceOfflineMode = preferenceOfflineMode;
    this.preferencePictureInPicture = preferencePictureInPicture;
    this.preferenceRotateScreen = preferenceRotateScreen;
    this.preferenceSkipBackwards = preferenceSkipBackwards;
    this.preferenceSkipForwards = preferenceSkipForwards;
    this.preferenceUseTrackDuration = preferenceUseTrackDuration;
    this.preferenceUseVolumeKeys = preferenceUseVolumeKeys;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload with no parent and no attaching, so the caller must add getRoot() to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching; parent only provides layout parameters, and the
    // explicit addView below attaches when requested.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported below.
    int id;
    // Each failed lookup breaks out of this labeled block with id naming that view, skipping the
    // constructor and reaching the error path. For example, if header_reading is absent, app_bar
    // and header_player_options have already been found, id holds header_reading, and the message
    // ends with that view's resource name.
    missingId: {
      id = R.id.app_bar;
      EdgeAppBarLayout appBar = ViewBindings.findChildViewById(rootView, R.id.app_bar);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.header_player_options;
      View headerPlayerOptions = ViewBindings.findChildViewById(rootView, R.id.header_player_options);
      if (headerPlayerOptions == null) {
        break missingId;
      }
      // The included row is wrapped only after its null check, so the nested bind never receives
      // null.
      ItemHeaderBinding binding_headerPlayerOptions = ItemHeaderBinding.bind(headerPlayerOptions);

      id = R.id.header_reading;
      View headerReading = ViewBindings.findChildViewById(rootView, R.id.header_reading);
      if (headerReading == null) {
        break missingId;
      }
      ItemHeaderBinding binding_headerReading = ItemHeaderBinding.bind(headerReading);

      id = R.id.nested_scroll_View;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, R.id.nested_scroll_View);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.preference_download_only_wifi;
      View preferenceDownloadOnlyWifi = ViewBindings.findChildViewById(rootView, R.id.preference_download_only_wifi);
      if (preferenceDownloadOnlyWifi == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceDownloadOnlyWifi = ItemPreferenceBinding.bind(preferenceDownloadOnlyWifi);

      id = R.id.preference_offline_mode;
      View preferenceOfflineMode = ViewBindings.findChildViewById(rootView, R.id.preference_offline_mode);
      if (preferenceOfflineMode == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceOfflineMode = ItemPreferenceBinding.bind(preferenceOfflineMode);

      id = R.id.preference_picture_in_picture;
      View preferencePictureInPicture = ViewBindings.findChildViewById(rootView, R.id.preference_picture_in_picture);
      if (preferencePictureInPicture == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferencePictureInPicture = ItemPreferenceBinding.bind(preferencePictureInPicture);

      id = R.id.preference_rotate_screen;
      View preferenceRotateScreen = ViewBindings.findChildViewById(rootView, R.id.preference_rotate_screen);
      if (preferenceRotateScreen == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceRotateScreen = ItemPreferenceBinding.bind(preferenceRotateScreen);

      id = R.id.preference_skip_backwards;
      View preferenceSkipBackwards = ViewBindings.findChildViewById(rootView, R.id.preference_skip_backwards);
      if (preferenceSkipBackwards == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceSkipBackwards = ItemPreferenceBinding.bind(preferenceSkipBackwards);

      id = R.id.preference_skip_forwards;
      View preferenceSkipForwards = ViewBindings.findChildViewById(rootView, R.id.preference_skip_forwards);
      if (preferenceSkipForwards == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceSkipForwards = ItemPreferenceBinding.bind(preferenceSkipForwards);

      id = R.id.preference_use_track_duration;
      View preferenceUseTrackDuration = ViewBindings.findChildViewById(rootView, R.id.preference_use_track_duration);
      if (preferenceUseTrackDuration == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceUseTrackDuration = ItemPreferenceBinding.bind(preferenceUseTrackDuration);

      id = R.id.preference_use_volume_keys;
      View preferenceUseVolumeKeys = ViewBindings.findChildViewById(rootView, R.id.preference_use_volume_keys);
      if (preferenceUseVolumeKeys == null) {
        break missingId;
      }
      ItemPreferenceBinding binding_preferenceUseVolumeKeys = ItemPreferenceBinding.bind(preferenceUseVolumeKeys);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; the root is cast to CoordinatorLayout,
      // which throws ClassCastException if the layout's root is another type.
      return new ActivitySettingsBinding((CoordinatorLayout) rootView, appBar,
          binding_headerPlayerOptions, binding_headerReading, nestedScrollView,
          binding_preferenceDownloadOnlyWifi, binding_preferenceOfflineMode,
          binding_preferencePictureInPicture, binding_preferenceRotateScreen,
          binding_preferenceSkipBackwards, binding_preferenceSkipForwards,
          binding_preferenceUseTrackDuration, binding_preferenceUseVolumeKeys, toolbar);
    }
    // getResourceName turns the numeric id into its package:type/name form so the message names
    // the view readably.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces at bind time as NullPointerException rather than later, on the first
    // use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
