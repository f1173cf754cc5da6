/*
 * Maps the activity_video layout to typed fields for the player screen: the player view, seek
 * overlay, playback controls, toolbar and, where the inflated layout has them, tabs, lists and
 * containers. inflate builds the tree and always ends in bind, which looks up every field once in
 * declaration order. Eighteen views are required and the first one missing ends bind with a
 * NullPointerException naming its id; the thirteen @Nullable fields stay null when absent. Callers
 * therefore need null checks only on the @Nullable fields.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import pl.alretix.videopoint.R;
import pl.alretix.videopoint.video.overlay.DoubleTapPlayerView;
import pl.alretix.videopoint.video.overlay.SeekOverlay;
import pl.alretix.videopoint.views.widget.AnimatedMaterialButton;
import pl.alretix.videopoint.views.widget.ForcedLTRFrameLayout;

public final class ActivityVideoBinding implements ViewBinding {
  /**
   * Root of the layout, cast in bind and returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null whenever the inflated layout has no bookmark_recycler_view; bind accepts that, so every
   * use of this field must check it.
   */
  @Nullable
  public final RecyclerView bookmarkRecyclerView;

  @Nullable
  public final RecyclerView lessonRecyclerView;

  @Nullable
  public final MaterialButton noBookmarksInfo;

  @Nullable
  public final TextView playbackAlbum;

  /**
   * First required field; bind stops at this lookup if the container is absent, before any later
   * required view is checked.
   */
  @NonNull
  public final ForcedLTRFrameLayout playbackControlsContainer;

  @NonNull
  public final TextView playbackDuration;

  @NonNull
  public final CircularProgressIndicator playbackLoader;

  @NonNull
  public final AnimatedMaterialButton playbackPlayPause;

  @NonNull
  public final TextView playbackPosition;

  @NonNull
  public final SeekBar playbackSeekBar;

  @NonNull
  public final MaterialButton playbackSkipBackwards;

  @NonNull
  public final TextView playbackSkipBackwardsValue;

  @NonNull
  public final MaterialButton playbackSkipForwards;

  @NonNull
  public final TextView playbackSkipForwardsValue;

  @NonNull
  public final MaterialButton playbackSkipNext;

  @NonNull
  public final MaterialButton playbackSkipPrevious;

  @NonNull
  public final TextView playbackSpeed;

  /**
   * playbackTab, playbackTrackData and playerContainer are optional groups interleaved with
   * required views; their absence does not affect the checks on their neighbours.
   */
  @Nullable
  public final ConstraintLayout playbackTab;

  @NonNull
  public final TextView playbackTitle;

  @Nullable
  public final LinearLayout playbackTrackData;

  @Nullable
  public final FrameLayout playerContainer;

  @NonNull
  public final SeekOverlay seekOverlay;

  @NonNull
  public final TextView sleepText;

  /**
   * The four TabItem fields and tabLayout are all optional, so a layout without the tab strip
   * still binds and leaves all five null.
   */
  @Nullable
  public final TabItem tabBookmarks;

  @Nullable
  public final TabItem tabDownload;

  @Nullable
  public final TabLayout tabLayout;

  @Nullable
  public final TabItem tabList;

  @Nullable
  public final TabItem tabPlayback;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Optional, while videoPlayer after it is required: a layout may omit this container but must
   * still supply the player.
   */
  @Nullable
  public final ConstraintLayout videoControlsContainer;

  @NonNull
  public final DoubleTapPlayerView videoPlayer;

  /**
   * Called only from bind, which passes null for each absent optional view and a found view for
   * each required one.
   */
  private ActivityVideoBinding(@NonNull ConstraintLayout rootView,
      @Nullable RecyclerView bookmarkRecyclerView, @Nullable RecyclerView lessonRecyclerView,
      @Nullable MaterialButton noBookmarksInfo, @Nullable TextView playbackAlbum,
      @NonNull ForcedLTRFrameLayout playbackControlsContainer, @NonNull TextView playbackDuration,
      @NonNull CircularProgressIndicator playbackLoader,
      @NonNull AnimatedMaterialButton playbackPlayPause, @NonNull TextView playbackPosition,
      @NonNull SeekBar playbackSeekBar, @NonNull MaterialButton playbackSkipBackwards,
      @NonNull TextView playbackSkipBackwardsValue,
      @NonNull MaterialButton playbackSkipForwards,
      @NonNull TextView playbackSkipForwardsValue, @NonNull MaterialButton playbackSkipNext,
      @NonNull MaterialButton playbackSkipPrevious, @NonNull TextView playbackSpeed,
      @Nullable ConstraintLayout playbackTab, @NonNull TextView playbackTitle,
      @Nullable LinearLayout playbackTrackData, @Nullable FrameLayout playerContainer,
      @NonNull SeekOverlay seekOverlay, @NonNull TextView sleepText,
      @Nullable TabItem tabBookmarks, @Nullable TabItem tabDownload, @Nullable TabLayout tabLayout,
      @Nullable TabItem tabList, @Nullable TabItem tabPlayback, @NonNull MaterialToolbar toolbar,
      @Nullable ConstraintLayout videoControlsContainer, @NonNull DoubleTapPlayerView videoPlayer) {
    this.rootView = rootView;
    this.bookmarkRecyclerView = bookmarkRecyclerView;
    this.lessonRecyclerView = lessonRecyclerView;
    this.noBookmarksInfo = noBookmarksInfo;
    this.playbackAlbum = playbackAlbum;
    this.playbackControlsContainer = playbackControlsContainer;
    this.playbackDuration = playbackDuration;
    this.playbackLoader = playbackLoader;
    this.playbackPlayPause = playbackPlayPause;
    this.playbackPosition = playbackPosition;
    this.playbackSeekBar = playbackSeekBar;
    this.playbackSkipBackwards = playbackSkipBackwards;
    this.playbackSkipBackwardsValue = playbackSkipBackwardsValue;
    this.playbackSkipForwards = playbackSkipForwards;
    this.playbackSkipForwardsValue = playbackSkipForwardsValue;
    this.playbackSkipNext = playbackSkipNext;
    this.playbackSkipPrevious = playbackSkipPrevious;
    this.playbackSpeed = playbackSpeed;
    this.playbackTab = playbackTab;
    this.playbackTitle = playbackTitle;
    this.playbackTrackData = playbackTrackData;
    this.playerContainer = playerContainer;
    this.seekOverlay = seekOverlay;
    this.sleepText = sleepText;
    this.tabBookmarks = tabBookmarks;
    this.tabDownload = tabDownload;
    this.tabLayout = tabLayout;
    this.tabList = tabList;
    this.tabPlayback = tabPlayback;
    this.toolbar = toolbar;
    this.videoControlsContainer = videoControlsContainer;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent only supplies layout parameters, and addView
    // below attaches when requested.
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // id holds the required view being looked up, so a missing one can be reported below.
    // Views present only in some layout variants are looked up without a check.
    int id;
    // A failed required lookup breaks out of this labeled block with id still naming it, skipping
    // the constructor. For example, if playback_speed is missing, the four optional lookups and
    // twelve required ones before it have run, id holds playback_speed, and the exception names
    // that resource.
    missingId: {
      // No id is assigned before optional lookups, since a null result here is accepted and never
      // reported.
      RecyclerView bookmarkRecyclerView = ViewBindings.findChildViewById(rootView, R.id.bookmark_recycler_view);

      RecyclerView lessonRecyclerView = ViewBindings.findChildViewById(rootView, R.id.lesson_recycler_view);

      MaterialButton noBookmarksInfo = ViewBindings.findChildViewById(rootView, R.id.no_bookmarks_info);

      TextView playbackAlbum = ViewBindings.findChildViewById(rootView, R.id.playback_album);

      id = R.id.playback_controls_container;
      ForcedLTRFrameLayout playbackControlsContainer = ViewBindings.findChildViewById(rootView, R.id.playback_controls_container);
      if (playbackControlsContainer == null) {
        break missingId;
      }

      id = R.id.playback_duration;
      TextView playbackDuration = ViewBindings.findChildViewById(rootView, R.id.playback_duration);
      if (playbackDuration == null) {
        break missingId;
      }

      id = R.id.playback_loader;
      CircularProgressIndicator playbackLoader = ViewBindings.findChildViewById(rootView, R.id.playback_loader);
      if (playbackLoader == null) {
        break missingId;
      }

      id = R.id.playback_play_pause;
      AnimatedMaterialButton playbackPlayPause = ViewBindings.findChildViewById(rootView, R.id.playback_play_pause);
      if (playbackPlayPause == null) {
        break missingId;
      }

      id = R.id.playback_position;
      TextView playbackPosition = ViewBindings.findChildViewById(rootView, R.id.playback_position);
      if (playbackPosition == null) {
        break missingId;
      }

      id = R.id.playback_seek_bar;
      SeekBar playbackSeekBar = ViewBindings.findChildViewById(rootView, R.id.playback_seek_bar);
      if (playbackSeekBar == null) {
        break missingId;
      }

      id = R.id.playback_skip_backwards;
      MaterialButton playbackSkipBackwards = ViewBindings.findChildViewById(rootView, R.id.playback_skip_backwards);
      if (playbackSkipBackwards == null) {
        break missingId;
      }

      id = R.id.playback_skip_backwards_value;
      TextView playbackSkipBackwardsValue = ViewBindings.findChildViewById(rootView, R.id.playback_skip_backwards_value);
      if (playbackSkipBackwardsValue == null) {
        break missingId;
      }

      id = R.id.playback_skip_forwards;
      MaterialButton playbackSkipForwards = ViewBindings.findChildViewById(rootView, R.id.playback_skip_forwards);
      if (playbackSkipForwards == null) {
        break missingId;
      }

      id = R.id.playback_skip_forwards_value;
      TextView playbackSkipForwardsValue = ViewBindings.findChildViewById(rootView, R.id.playback_skip_forwards_value);
      if (playbackSkipForwardsValue == null) {
        break missingId;
      }

      id = R.id.playback_skip_next;
      MaterialButton playbackSkipNext = ViewBindings.findChildViewById(rootView, R.id.playback_skip_next);
      if (playbackSkipNext == null) {
        break missingId;
      }

      id = R.id.playback_skip_previous;
      MaterialButton playbackSkipPrevious = ViewBindings.findChildViewById(rootView, R.id.playback_skip_previous);
      if (playbackSkipPrevious == null) {
        break missingId;
      }

      id = R.id.playback_speed;
      TextView playbackSpeed = ViewBindings.findChildViewById(rootView, R.id.playback_speed);
      if (playbackSpeed == null) {
        break missingId;
      }

      // A null playbackTab passes through without touching id, so id still holds playback_speed
      // until the next required lookup overwrites it.
      ConstraintLayout playbackTab = ViewBindings.findChildViewById(rootView, R.id.playback_tab);

      id = R.id.playback_title;
      TextView playbackTitle = ViewBindings.findChildViewById(rootView, R.id.playback_title);
      if (playbackTitle == null) {
        break missingId;
      }

      LinearLayout playbackTrackData = ViewBindings.findChildViewById(rootView, R.id.playback_track_data);

      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, R.id.player_container);

      id = R.id.seek_overlay;
      SeekOverlay seekOverlay = ViewBindings.findChildViewById(rootView, R.id.seek_overlay);
      if (seekOverlay == null) {
        break missingId;
      }

      id = R.id.sleep_text;
      TextView sleepText = ViewBindings.findChildViewById(rootView, R.id.sleep_text);
      if (sleepText == null) {
        break missingId;
      }

      // Five optional lookups in a row; none of them can end bind.
      TabItem tabBookmarks = ViewBindings.findChildViewById(rootView, R.id.tab_bookmarks);

      TabItem tabDownload = ViewBindings.findChildViewById(rootView, R.id.tab_download);

      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tab_layout);

      TabItem tabList = ViewBindings.findChildViewById(rootView, R.id.tab_list);

      TabItem tabPlayback = ViewBindings.findChildViewById(rootView, R.id.tab_playback);

      // R.id.toolbar is the same id used by the settings binding. Lookups are scoped to this
      // root, so the two do not conflict.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // Optional and fetched between two required lookups; a null result goes straight to the
      // constructor.
      ConstraintLayout videoControlsContainer = ViewBindings.findChildViewById(rootView, R.id.video_controls_container);

      // Last required lookup; reaching the constructor means all eighteen required views were
      // found.
      id = R.id.video_player;
      DoubleTapPlayerView videoPlayer = ViewBindings.findChildViewById(rootView, R.id.video_player);
      if (videoPlayer == null) {
        break missingId;
      }

      // Casting the root to ConstraintLayout throws ClassCastException if the layout's root is
      // another type.
      return new ActivityVideoBinding((ConstraintLayout) rootView, bookmarkRecyclerView,
          lessonRecyclerView, noBookmarksInfo, playbackAlbum, playbackControlsContainer,
          playbackDuration, playbackLoader, playbackPlayPause, playbackPosition, playbackSeekBar,
          playbackSkipBackwards, playbackSkipBackwardsValue, playbackSkipForwards,
          playbackSkipForwardsValue, playbackSkipNext, playbackSkipPrevious, playbackSpeed,
          playbackTab, playbackTitle, playbackTrackData, playerContainer, seekOverlay, sleepText,
          tabBookmarks, tabDownload, tabLayout, tabList, tabPlayback, toolbar,
          videoControlsContainer, videoPlayer);
    }
    // id here is the last value assigned before the break, which is the required view that was
    // missing, never an optional one; getResourceName gives its package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
