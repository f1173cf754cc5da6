/*
 * Hosts a video player screen that binds an ExoPlayer view, playback controls, a lesson list, a
 * download list and a bookmark list to VideoViewModel, which owns the player and all playback
 * state. Control flows outward from user taps into view-model calls, and state flows back through
 * collected flows and observed LiveData into the update functions, which only touch views. Tab
 * selection decides which panel and toolbar items are visible, and the lesson RecyclerView is
 * shared by the list and download tabs through showingLessonList. Lifecycle callbacks attach the
 * seek-bar listener and download handler context only while resumed, enter picture-in-picture when
 * the user leaves during playback, and recreate the activity when that mode changes. A first-run
 * spotlight tutorial is shown once, guarded by a shared-preferences flag.
 */
package pl.alretix.videopoint.video

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.DownloadService
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ActivityVideoBinding
import pl.alretix.videopoint.db.entities.PlayerBookmark
import pl.alretix.videopoint.db.entities.Video
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.settings.SettingsActivity
import pl.alretix.videopoint.utils.formatDurationDs
import pl.alretix.videopoint.utils.formatDurationMs
import pl.alretix.videopoint.utils.dsToMs
import pl.alretix.videopoint.utils.msToSecs
import pl.alretix.videopoint.utils.isLandscape
import pl.alretix.videopoint.utils.isNight
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.getSystemServiceCompat
import pl.alretix.videopoint.utils.getSystemBarInsetsCompat
import pl.alretix.videopoint.utils.setSystemBars
import pl.alretix.videopoint.utils.setVisibleAndScroll
import pl.alretix.videopoint.utils.setVisible
import pl.alretix.videopoint.utils.setGone
import pl.alretix.videopoint.utils.setInvisible
import pl.alretix.videopoint.utils.collectImmediately
import pl.alretix.videopoint.utils.showSnackbar
import pl.alretix.videopoint.views.dialog.OutlineDialog
import pl.alretix.videopoint.views.dialog.SleepDialog
import pl.alretix.videopoint.views.dialog.SpeedDialog

/**
 * Implements Settings.Callback so skip-length changes update the skip button labels, and listens
 * to the playback seek bar directly.
 */
@RequiresApi(Build.VERSION_CODES.O)
class VideoActivity : AppCompatActivity(), Settings.Callback, SeekBar.OnSeekBarChangeListener {

    private lateinit var binding: ActivityVideoBinding
    /**
     * The factory requires the "troya" and "path" intent extras; a launch intent missing either
     * throws a NullPointerException when the view model is first accessed.
     */
    internal val viewModel: VideoViewModel by viewModels {
        VideoViewModel.Factory(
            application as App,
            intent.getStringExtra("troya")!!,
            intent.getStringExtra("path")!!
        )
    }

    /**
     * Lazy so it is built on first use in onCreate, when viewModel can be read; it watches
     * currentIndex and showingLessonList so one adapter can render the list tab and the download
     * tab differently.
     */
    private val videoAdapter by lazy {
        VideoAdapter(
            viewModel.currentIndex.asLiveData(),
            viewModel.showingLessonList.asLiveData(),
            ::onVideoSelected,
            ::onDownloadClicked
        )
    }

    /**
     * Its row callbacks either jump to the bookmark or open a delete dialog for it.
     */
    private val bookmarkAdapter by lazy {
        BookmarkAdapter(
            ::onBookmarkSelected,
            ::onMenuClick
        )
    }

    /**
     * Passes this activity as both context and callback; it is released in onDestroy.
     */
    private val settings by lazy {
        Settings(this, this)
    }

    /**
     * Enabled from construction, so every system back press and the toolbar navigation button are
     * routed here instead of the default finish.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

            // In landscape, back first rotates to portrait rather than leaving the screen.
            if (this@VideoActivity.isLandscape()) {
                changeOrientation()
            } else {

                // Without a tab layout the position is null, which also differs from TAB_PLAY, so
                // this branch runs and the selectTab call is skipped by the safe call.
                if (binding.tabLayout?.selectedTabPosition != Consts.TAB_PLAY) { // return to player tab
                    binding.tabLayout?.selectTab(binding.tabLayout?.getTabAt(Consts.TAB_PLAY))
                } else {
                    // return to home activity
                    val am = getSystemServiceCompat(ActivityManager::class)
                    // Brings forward each of the app's tasks whose base intent carries the
                    // launcher category, so finishing this activity returns to the app's home
                    // screen rather than to whatever task was behind.
                    for (task in am.appTasks) {
                        val baseIntent = task.taskInfo.baseIntent
                        val categories = baseIntent.categories
                        if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                            task.moveToFront()
                        }
                    }

                    // Finishing happens after the loop, whether or not a launcher task was found.
                    finish()
                }

            }
        }
    }

    /**
     * Pause and resume mirror each other, so the listener and handler context exist only while the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        viewModel.singleton.also {
            // Clears the download handler's reference to this activity so progress updates stop
            // targeting a paused screen.
            it.setDownloadHandlerContext(null)
        }
        // Deselecting the title views stops their marquee scrolling while not visible.
        binding.playbackTitle.isSelected = false
        binding.playbackAlbum?.isSelected = false
        // Detaching the listener means onProgressChanged no longer rewrites the position label
        // while paused.
        binding.playbackSeekBar.setOnSeekBarChangeListener(null)
    }

    override fun onResume() {
        super.onResume()
        viewModel.singleton.also {
            // Registers this activity to receive download progress, which arrives through
            // updateDownloadList.
            it.setDownloadHandlerContext(this)
        }
        binding.playbackTitle.isSelected = true
        binding.playbackAlbum?.isSelected = true
        // Reattached so drags and programmatic progress changes update the position label again.
        binding.playbackSeekBar.setOnSeekBarChangeListener(this)
    }

    override fun onRestart() {
        super.onRestart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Controls are shown again when the user comes back to a full-screen activity, but not
            // while it is only a picture-in-picture window.
            if (!isInPictureInPictureMode) {
                viewModel.showControls()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; the receiver object exists from construction,
        // so it is always non-null here.
        unregisterReceiver(broadcastReceiver)
        settings.release()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Re-hides the system bars whenever focus returns in landscape, for example after a dialog
        // or the notification shade took focus.
        if (hasFocus && isLandscape()) {
            hideSystemUi()
        }
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // screen won't turn off
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        onBackPressedDispatcher.addCallback(onBackPressedCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the layout extend into display cutouts on the short edges; onAttachedToWindow
            // then pads the controls away from the cutout.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Applies system-bar insets as padding; in landscape the top and bottom are left at zero
        // so the video can use the full height while the bars are hidden, while left and right
        // still avoid the bars.
        binding.root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getSystemBarInsetsCompat()
            v.setPadding(
                bars.left,
                if (isLandscape())
                    0 else bars.top,
                bars.right,
                if (isLandscape())
                    0 else bars.bottom
            )
            // Returns the insets unconsumed so child views can still react to them.
            insets
        }

        // Any broadcast with ACTION_VIDEO_FINISH (MainActivity's, on its destroy) finishes this
        // activity. Only this app's broadcasts reach it. The receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, IntentFilter(ACTION_VIDEO_FINISH), ContextCompat.RECEIVER_NOT_EXPORTED)

        // Only on older versions are the system bar colours set explicitly to match the night
        // mode.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            setSystemBars(window, isNight())
        }
        if (isLandscape()) {
            hideSystemUi()
        }

        // Calling the callback methods directly fills both skip labels with the current settings
        // before any change notification arrives.
        onSkipBackwards(settings.skipBackwardsMillis)
        onSkipForwards(settings.skipForwardsMillis)

        // The only event handled is BookmarkAdded, which shows a snackbar with the formatted
        // position and a Return action handing the event back to the view model.
        viewModel.activityChannel.receive(this) { event ->
            when (event) {
                is VideoViewModel.Event.BookmarkAdded -> {
                    binding.root.showSnackbar(
                        getString(
                            R.string.added_player_bookmark,
                            event.currentPosition.formatDurationMs(true)
                        ),
                        R.string.action_return
                    ) {
                        viewModel.onBookmarkAddedReturn(event)
                    }
                }
            }
        }

        binding.playbackSkipPrevious.setOnClickListener {
            viewModel.previousTrack()
        }
        binding.playbackSkipBackwards.setOnClickListener {
            viewModel.skipBackwards()
        }
        binding.playbackPlayPause.setOnClickListener {
            viewModel.invertPlaying()
        }
        binding.playbackSkipForwards.setOnClickListener {
            viewModel.skipForwards()
        }
        binding.playbackSkipNext.setOnClickListener {
            viewModel.nextTrack()
        }

        // Tapping the track data toggles marquee scrolling of both title lines together.
        binding.playbackTrackData?.setOnClickListener {
            binding.playbackTitle.isSelected = !binding.playbackTitle.isSelected
            binding.playbackAlbum?.isSelected = !binding.playbackAlbum?.isSelected!!
        }

        // The empty-bookmarks message doubles as a button that adds a bookmark at the current
        // position.
        binding.noBookmarksInfo?.setOnClickListener {
            viewModel.insertBookmark()
        }

        binding.playbackSpeed.setOnClickListener {
            // The dialog starts from the current speed and reports the chosen one back to the view
            // model.
            SpeedDialog.newInstance(viewModel.speed.value) { newSpeed ->
                viewModel.setSpeed(newSpeed)
            }.show(supportFragmentManager, SpeedDialog.TAG)
        }

        binding.playbackDuration.setOnClickListener {
            // Toggles between track-relative and whole-album time; updatePosition and
            // updateDuration both read this flag.
            viewModel.setUseTrackDuration()
        }

        binding.lessonRecyclerView?.adapter = videoAdapter
        binding.bookmarkRecyclerView?.adapter = bookmarkAdapter

        binding.videoPlayer.apply {
            // The built-in controller is disabled; this activity's own controls and the seek
            // overlay drive playback instead.
            setUseController(false)
            setPlayer(viewModel.exoPlayer)
            // The player view and seek overlay are linked in both directions here and below, so
            // the overlay can act on the same player the view renders.
            controller(binding.seekOverlay)
            setOnClickListener {
                // Tapping the video shows controls; tapping the controls container hides them
                // again, so taps alternate between the two views.
                viewModel.showControls()
            }
        }

        // tap to hide controls
        binding.videoControlsContainer?.setOnClickListener {
            viewModel.hideControls()
        }

        binding.seekOverlay.run {
            playerView(binding.videoPlayer)
            player(viewModel.exoPlayer)
        }

        binding.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Selection and unselection together keep exactly the selected tab's views
                // visible; the else branch covers TAB_DOWNLOAD and any other position.
                when (tab?.position) {
                    Consts.TAB_PLAY -> {
                        binding.toolbar.menu.setGroupVisible(R.id.main_menu, true)
                        binding.sleepText.setVisible()
                        binding.lessonRecyclerView?.setGone()
                        binding.playbackTab?.setVisible()
                    }
                    Consts.TAB_LIST -> {
                        // The list tab and the download tab share lessonRecyclerView;
                        // showLessonList tells the adapter which mode to render before the list is
                        // shown.
                        viewModel.showLessonList(true)
                        binding.lessonRecyclerView?.apply {
                            // Scrolls so the currently playing item is in view when the panel
                            // appears.
                            setVisibleAndScroll(viewModel.currentIndex.value)
                        }
                    }
                    Consts.TAB_BOOKMARKS -> {
                        // The empty message is decided by the adapter's current list at the moment
                        // of selection; later list changes are handled by the bookmarks collector.
                        binding.noBookmarksInfo?.visibility =
                            if (bookmarkAdapter.currentList.isNotEmpty())
                                View.GONE else View.VISIBLE
                        binding.lessonRecyclerView?.setGone()
                        binding.bookmarkRecyclerView?.setVisible()
                    }
                    else -> {
                        // Switches the shared list into download mode and exposes the download-all
                        // menu item, which is hidden again when this tab is unselected.
                        viewModel.showLessonList(false)
                        binding.toolbar.menu.findItem(R.id.action_download_all).isVisible = true
                        binding.lessonRecyclerView?.apply {
                            setVisibleAndScroll(viewModel.currentIndex.value)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    // Leaving the play tab hides the main menu group, sleep text and player panel.
                    Consts.TAB_PLAY -> {
                        binding.toolbar.menu.setGroupVisible(R.id.main_menu, false)
                        binding.sleepText.setGone()
                        binding.playbackTab?.setGone()
                    }
                    Consts.TAB_DOWNLOAD -> {
                        binding.toolbar.menu.findItem(R.id.action_download_all).isVisible = false
                    }
                    Consts.TAB_BOOKMARKS -> {
                        binding.noBookmarksInfo?.setGone()
                        binding.bookmarkRecyclerView?.setGone()
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // NOOP
            }
        })

        // A troya ending in "_fragment" leaves only the play tab usable: the other tabs are dimmed
        // to 40% opacity and disabled, and the bookmark menu item is hidden.
        if (viewModel.troya.endsWith("_fragment")) {
            binding.tabLayout?.getTabAt(Consts.TAB_LIST)?.view.also {
                it?.alpha = 0.4f
                it?.isEnabled = false
            }

            binding.tabLayout?.getTabAt(Consts.TAB_BOOKMARKS)?.view.also {
                it?.alpha = 0.4f
                it?.isEnabled = false
            }

            binding.tabLayout?.getTabAt(Consts.TAB_DOWNLOAD)?.view.also {
                it?.alpha = 0.4f
                it?.isEnabled = false
            }

            binding.toolbar.menu?.findItem(R.id.action_bookmark)?.isVisible = false // hide bookmarks
        }

        // Setup the toolbar.
        val toolbar = binding.toolbar
        // The navigation arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressedCallback.handleOnBackPressed() }
        toolbar.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.action_download_all -> {
                    // The checked state records whether a bulk download is running, so one menu
                    // item alternates between start and cancel with a matching icon.
                    if (menuItem.isChecked) {
                        menuItem.isChecked = false
                        menuItem.icon =
                            getDrawableCompat(R.drawable.ic_action_download_all)
                        DownloadService.cancelAllTasks()
                    } else {
                        menuItem.isChecked = true
                        menuItem.icon =
                            getDrawableCompat(R.drawable.ic_action_stop_download_all)
                        // With the Wi-Fi-only setting, items are queued only on Wi-Fi, otherwise a
                        // toast explains why nothing was queued.
                        if (settings.downloadWifi) {
                            if (Functions.isConnectedToWiFi(this)) {
                                // Queues every item that is neither downloaded nor already
                                // downloading, passing its playlist index and a target path built
                                // from the view model's directory and the item's file name.
                                viewModel.playlist.value.forEachIndexed { i, item ->
                                    if (!item.isDownloaded && !item.isDownloading) {
                                        DownloadService.enqueueWork(
                                            this,
                                            viewModel.troya,
                                            i,
                                            "${viewModel.dir}/${viewModel.playlist.value[i].fileName}",
                                            "",
                                            ""
                                        )
                                    }
                                }
                            } else Toast.makeText(
                                this,
                                getString(R.string.error_offline_wifi),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            // Without the Wi-Fi-only setting, the same items are queued with no
                            // connectivity check here.
                            viewModel.playlist.value.forEachIndexed { i, item ->
                                if (!item.isDownloaded && !item.isDownloading) {
                                    DownloadService.enqueueWork(
                                        this,
                                        viewModel.troya,
                                        i,
                                        "${viewModel.dir}/${viewModel.playlist.value[i].fileName}",
                                        "",
                                        ""
                                    )
                                }
                            }
                        }
                    }
                }
                R.id.action_settings -> {
                    val settingsActivity = Intent(this, SettingsActivity::class.java)
                    // Opens settings with the reader settings flag off.
                    settingsActivity.putExtra("READER_SETTINGS", false)
                    startActivity(settingsActivity)
                }
                R.id.action_screen_rotation -> changeOrientation()
                R.id.action_snooze -> {
                    // The dialog is told a timer is running whenever sleepText is non-empty; its
                    // callbacks set a time-based or chapter-based sleep, or cancel it.
                    SleepDialog.newInstance(
                        snoozeIsOn = viewModel.sleepText.value.isNotEmpty(),
                        onSetTimer = { seconds: Long ->
                            viewModel.setSleepTimer(seconds)
                        },
                        onSetChapters = { chapters ->
                            viewModel.setChaptersToSleep(chapters)
                        },
                        onTimerOff = {
                            viewModel.turnSleepOff()
                        }
                    ).show(supportFragmentManager, SleepDialog.TAG)
                }
                R.id.action_description -> {
                    // Records that the description was opened, tagging it with troya plus a "__w"
                    // suffix, before showing the dialog.
                    viewModel.firebaseAnalytics.logEvent("show_description", Bundle().apply {
                        putString("book_troya_format", "${viewModel.troya}__w")
                    })
                    VideoDescriptionDialog().show(
                        supportFragmentManager,
                        VideoDescriptionDialog.TAG
                    )
                }
                R.id.action_tutorial -> {
                    prepareTutorial()
                }
                R.id.action_bookmark -> viewModel.insertBookmark()
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            true
        }

        // Each collector calls its update function immediately and on every later emission, so
        // views are filled as soon as onCreate ends.
        collectImmediately(this, viewModel.sleepText, ::updateSleepText)
        collectImmediately(this, viewModel.video, ::updateVideo)
        collectImmediately(this, viewModel.isPlaying, ::updatePlaying)
        collectImmediately(this, viewModel.isLoading, ::updateLoading)
        collectImmediately(this, viewModel.trackTitle, ::updateTitle)
        collectImmediately(this, viewModel.speed, ::updateSpeed)
        collectImmediately(this, viewModel.isInPipMode, ::updatePipModeVisibility)
        viewModel.run {
            // Position text depends on three values at once, so they are collected together and
            // updatePosition receives all three on any change.
            collectImmediately(
                this@VideoActivity,
                useTrackDuration,
                positionDs,
                trackDurationSum,
                ::updatePosition
            )
        }
        viewModel.run {
            // Duration is collected the same way from the time-mode flag, the track duration and
            // the album duration.
            collectImmediately(
                this@VideoActivity,
                useTrackDuration,
                durationDs,
                albumDuration,
                ::updateDuration
            )
        }
        collectImmediately(this, viewModel.buffer, ::updateBuffer)
        collectImmediately(this, viewModel.playlist, ::updatePlaylist)
        collectImmediately(this, viewModel.controlsHidden, ::updateLandscapeVisibility)

        // The empty message is shown only when the list is empty and the bookmarks tab is the
        // selected one, so it never appears over another tab.
        viewModel.bookmarks.onEach { bookmarks ->
            binding.noBookmarksInfo?.visibility =
                if (bookmarks.isEmpty() && binding.tabLayout?.selectedTabPosition == Consts.TAB_BOOKMARKS)
                    View.VISIBLE else View.GONE

            bookmarkAdapter.submitList(bookmarks)
        }.launchIn(lifecycleScope)

        viewModel.onlineState.observe(this) {
            // Each online state string is checked by askToGo, which may offer to jump to a saved
            // position.
            askToGo(it)
        }

        viewModel.offlineError.observe(this) {
            // On versions below N picture-in-picture does not exist, so the dialog is always shown
            // there; on newer versions it is suppressed in the small window.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInPictureInPictureMode)
            ) {
                Functions.infoDialog(
                    this,
                    getString(R.string.offline_mode),
                    getString(R.string.error_offline_info_message)
                )
            }
        }

        viewModel.offlineModeActive.observe(this) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInPictureInPictureMode)
            ) {
                // Offers to dismiss or to open settings, where offline mode can be changed.
                MaterialAlertDialogBuilder(this).apply {
                    setTitle(getString(R.string.offline_mode))
                    setMessage(getString(R.string.offline_mode_active_alert))
                    setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                    setNegativeButton(getString(R.string.settings)) { _, _ ->
                        val settingsActivity = Intent(
                            this@VideoActivity,
                            SettingsActivity::class.java
                        )
                        settingsActivity.putExtra("READER_SETTINGS", false)
                        startActivity(settingsActivity)
                    }
                }.create().show()
            }
        }

        // The tutorial runs automatically only until its flag is set in onEnded; the delay gives
        // the views time to be laid out, since prepareTutorial sizes its highlight shapes from
        // view widths and heights.
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        if (!prefs.getBoolean("player_tutorial", false)) {
            Handler(Looper.getMainLooper()).postDelayed({
                prepareTutorial()
            }, 500)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Reads the cutout from the window's root insets, which exist once the window is
            // attached.
            val displayCutout = window.decorView.rootWindowInsets.displayCutout
            // Add cutout padding to the control container
            binding.videoControlsContainer?.setPadding(
                displayCutout?.safeInsetLeft ?: 0, 0,
                displayCutout?.safeInsetRight ?: 0, 0
            )
        }
    }

    internal fun updateSleepText(sleepText: String) {
        binding.sleepText.text = sleepText
    }

    internal fun updatePlaying(isPlaying: Boolean) {
        // The activated state switches the play/pause button's drawable between its playing and
        // paused looks.
        binding.playbackPlayPause.isActivated = isPlaying
    }

    internal fun updateTitle(title: String) {
        binding.playbackTitle.text = title
    }

    internal fun updateVideo(video: Video?) {
        if (video != null) {
            // A null video leaves the previous album text in place.
            binding.playbackAlbum?.text = video.name!!
        }
    }

    internal fun updateLoading(isLoading: Boolean) {
        binding.playbackLoader.isVisible = isLoading
        binding.playbackPlayPause.run {
            // Invisible rather than gone keeps the button's space, so the loader replaces it
            // without shifting the layout, and disabling it blocks taps while loading.
            if (isLoading) {
                setInvisible()
            } else setVisible()
            isEnabled = !isLoading
        }
    }

    internal fun updateSpeed(speed: Float) = with(binding) {
        // Highlighted only when speed differs from normal; 1.5f reads "1.5x" and 1f reads "1.0x".
        playbackSpeed.isActivated = speed != 1f
        playbackSpeed.text = "$speed" + "x"
    }

    internal fun updatePosition(
        useTrackDuration: Boolean,
        positionDs: Long,
        trackDurationSum: Long
    ) = with(binding) {
        // Negative positions are clamped to zero for the seek bar.
        val position = max(positionDs, 0)
        // Skips updates beyond the current max and while the user is dragging, since
        // onStartTrackingTouch activates the seek bar and an update would yank the thumb from
        // under the finger.
        if (position <= playbackSeekBar.max && !playbackSeekBar.isActivated) {
            playbackSeekBar.progress = position.toInt()
            // Track mode formats the clamped Ds position; album mode adds the converted track
            // position to trackDurationSum, both in milliseconds.
            playbackPosition.text =
                if (useTrackDuration) position.formatDurationDs(true) else
                    (trackDurationSum + positionDs.dsToMs()).formatDurationMs(true)
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun updateDuration(
        useTrackDuration: Boolean,
        durationDs: Long,
        albumDuration: Long
    ) = with(binding) {
        // Max is at least 1, so a zero duration still yields a valid seek bar.
        val duration = max(durationDs, 1) // Keeps the seek bar max above zero.
        // The seek bar can be dragged only once a real duration is known.
        playbackSeekBar.isEnabled = durationDs > 0
        // Progress is pulled back before the max shrinks, so it never sits above the new end.
        if (playbackSeekBar.progress > duration) playbackSeekBar.progress = durationDs.toInt()
        playbackSeekBar.max = duration.toInt()
        // Album time is split with TimeUnit: 3,725,000 ms gives 1 hour, 62 minus 60 is 2 minutes
        // and 3,725 minus 3,720 is 5 seconds, "1:02:05"; the short form turns 125,000 ms into
        // "2:05".
        playbackDuration.text =
            if (useTrackDuration) duration.formatDurationDs(false) else if (albumDuration > Consts.ONE_HOUR) String.format(
                "%d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(albumDuration),
                (TimeUnit.MILLISECONDS.toMinutes(albumDuration) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(albumDuration)
                )),
                (TimeUnit.MILLISECONDS.toSeconds(albumDuration) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(albumDuration)
                ))
            ) else String.format(
                "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(albumDuration),
                (TimeUnit.MILLISECONDS.toSeconds(albumDuration) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(albumDuration)
                ))
            )
    }

    internal fun updateBuffer(buffer: Long) = with(binding) {
        // Buffered position is shown as secondary progress, clamped at zero and ignored past the
        // max.
        val bufferDs = max(buffer, 0)
        if (bufferDs <= playbackSeekBar.max) {
            playbackSeekBar.secondaryProgress = bufferDs.toInt()
        }
    }

    internal fun updatePlaylist(playlist: List<VideoPlaylistItem>) {
        // The adapter diffs the new list against the shown one.
        videoAdapter.submitList(playlist)
    }

    internal fun updatePipModeVisibility(inPipMode: Boolean) {
        // In picture-in-picture every control is hidden so only the video remains; leaving the
        // mode shows them again.
        binding.toolbar.isVisible = !inPipMode
        binding.playbackTrackData?.isVisible = !inPipMode
        binding.playbackSpeed.isVisible = !inPipMode
        binding.playbackSeekBar.isVisible = !inPipMode
        binding.playbackPosition.isVisible = !inPipMode
        binding.playbackDuration.isVisible = !inPipMode
        binding.playbackControlsContainer.isVisible = !inPipMode
        binding.videoControlsContainer?.isVisible = !inPipMode
        binding.tabLayout?.isVisible = !inPipMode
    }

    internal fun updateLandscapeVisibility(controlsHidden: Boolean) {
        // Only the container over the video is toggled; the other controls stay as they are.
        binding.videoControlsContainer?.isVisible = !controlsHidden
    }

    private fun changeOrientation() {
        // Reads the current configuration, so each call flips between portrait and sensor
        // landscape, which still allows either landscape side.
        requestedOrientation = if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun hideSystemUi() {
        // On versions newer than R the insets controller hides the bars and lets a swipe show them
        // briefly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        } else {
            // Fullscreen mode.
            window.decorView.apply {
                // Older versions use the legacy flags, where immersive sticky likewise brings the
                // bars back only briefly on a swipe.
                systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
            }
        }
    }

    /**
     * Reached through the download handler while this activity is resumed; progress for a
     * different troya is ignored.
     */
    fun updateDownloadList(troya: String, index: Int, downloadProgress: Int) {
        if (viewModel.troya == troya) {
            // A completed download, progress 100, is logged once with its index before the row is
            // updated.
            if (downloadProgress == 100) {
                viewModel.firebaseAnalytics.logEvent("player_download", Bundle().apply {
                    putString("book_troya_format", "${viewModel.troya}__w")
                    putString("index", index.toString())
                })
            }
            videoAdapter.updateDownloadProgress(index, downloadProgress)
        }
    }

    internal fun onBookmarkSelected(bookmark: PlayerBookmark) {
        // Switches to the play tab first so playback is visible, then prepares the bookmark's
        // track at its saved position; both fields must be non-null.
        binding.tabLayout?.selectTab(binding.tabLayout?.getTabAt(Consts.TAB_PLAY))
        viewModel.checkFileAndPrepare(
            bookmark.trackIndex!!, true, bookmark.playbackPosition!!
        )
    }

    /**
     * The dialog's onDelete action deletes the bookmark with this id.
     */
    internal fun onMenuClick(bookmarkId: Int) {
        OutlineDialog.newInstance(
            isBookmark = true,
            onDelete = {
                viewModel.deleteBookmark(bookmarkId)
            }
        ).show(supportFragmentManager, OutlineDialog.TAG)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Activating both views marks a drag in progress, which updatePosition checks before
        // writing.
        binding.playbackSeekBar.isActivated = true
        binding.playbackPosition.isActivated = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        binding.playbackSeekBar.isActivated = false
        binding.playbackPosition.isActivated = false
        // The seek bar works in the Ds unit of positionDs, so its progress goes to seekTo
        // unchanged.
        viewModel.seekTo(seekBar.progress.toLong())
    }

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        // Fires for programmatic progress too, and always shows track-relative time even when
        // album time is selected.
        binding.playbackPosition.text = value.toLong().formatDurationDs(true)
    }

    private fun shouldEnablePipMode(): Boolean {
        // All four must hold: a supporting API level, a device with the picture-in-picture
        // feature, active playback and the user's setting.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            && viewModel.isPlaying.value && settings.pictureInPicture
    }

    private fun enablePipMode() {
        // Open bottom sheets are dismissed first so they are not carried into the small window.
        dismissAllDialogs(supportFragmentManager)
        val width = binding.videoPlayer.width
        val height = binding.videoPlayer.height
        // The aspect ratio follows the player view's current size, and its visible rect is the
        // source hint for the transition animation.
        val rational = Rational(width, height)
        val rectangle = Rect()
        binding.videoPlayer.getGlobalVisibleRect(rectangle)
        enterPictureInPictureMode(
            PictureInPictureParams.Builder()
                .setAspectRatio(rational)
                .setSourceRectHint(rectangle)
                .build()
        )
    }

    private fun dismissAllDialogs(manager: FragmentManager?) {
        // Walks child fragment managers recursively, so sheets opened from inside other fragments
        // are found too; allowing state loss avoids an exception if state was already saved.
        manager?.fragments?.forEach { fragment ->
            if (fragment is BottomSheetDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
            dismissAllDialogs(fragment.childFragmentManager)
        }
    }

    internal fun onVideoSelected(index: Int) {
        binding.tabLayout?.selectTab(binding.tabLayout?.getTabAt(Consts.TAB_PLAY))
        // Prepares the chosen track from position zero after switching to the play tab.
        viewModel.checkFileAndPrepare(index, true, 0)
    }

    internal fun onDownloadClicked(index: Int) {
        // A downloaded item's button deletes the file and resets its progress to zero in both the
        // playlist item and the adapter row.
        if (viewModel.playlist.value[index].isDownloaded) {
            val f = File(viewModel.dir.absolutePath + "/" + viewModel.playlist.value[index].fileName)
            if (f.exists()) f.delete()
            viewModel.playlist.value[index].downloadProgress = 0
            videoAdapter.updateDownloadProgress(index, 0)
        } else {
            if (viewModel.playlist.value[index].isDownloading) {
                // Tapping an item that is downloading calls DownloadService.cancelCurrentTask.
                DownloadService.cancelCurrentTask()
            } else {
                // Otherwise the item is queued only if the network check passes: Wi-Fi when the
                // Wi-Fi-only setting is on, any connection when it is off; a toast reports either
                // outcome.
                if (settings.downloadWifi) {
                    if (Functions.isConnectedToWiFi(this)) {
                        DownloadService.enqueueWork(
                            this,
                            viewModel.troya,
                            index,
                            "${viewModel.dir}/${viewModel.playlist.value[index].fileName}",
                            "",
                            ""
                        )
                        Toast.makeText(
                            this,
                            getString(R.string.added_to_download_queue),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else
                        Toast.makeText(
                            this,
                            getString(R.string.error_offline_wifi),
                            Toast.LENGTH_SHORT
                        ).show()
                } else {
                    if (Functions.checkNetStat(this)) {
                        DownloadService.enqueueWork(
                            this,
                            viewModel.troya,
                            index,
                            "${viewModel.dir}/${viewModel.playlist.value[index].fileName}",
                            "",
                            ""
                        )
                        Toast.makeText(
                            this,
                            getString(R.string.added_to_download_queue),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else
                        Toast.makeText(
                            this,
                            getString(R.string.error_offline),
                            Toast.LENGTH_SHORT
                        ).show()
                }
            }
        }
    }

    // Offers to jump to the track and position given as "index:position"
    private fun askToGo(state: String) {
        // Starts from the current track, so a missing or unparsable index falls back to it.
        var trackIndex = viewModel.currentIndex.value
        if (state.contains(":")) {
            val stateArray = state.split(":").toTypedArray()
            if (stateArray.size > 1) {
                trackIndex = stateArray[0].toIntOrNull() ?: trackIndex
                // An unparsable position falls back to the saved dbStateTime; "2:" splits into "2"
                // and "", so track 2 is paired with that time.
                val position = stateArray[1].toLongOrNull() ?: viewModel.dbStateTime

                @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                if (!(trackIndex == viewModel.currentIndex.value &&
                        abs(
                            position - viewModel.dbStateTime
                        ) <= 1000) &&
                    trackIndex >= 0 && trackIndex < viewModel.playlist.value.size
                ) {
                    // The long message names the current position too, used only when both the
                    // current index and the saved time are known, that is above -1.
                    val message =
                        if (viewModel.currentIndex.value > -1 && viewModel.dbStateTime > -1) {
                            getString(
                                R.string.video_server_bookmark,
                                viewModel.playlist.value[viewModel.currentIndex.value].title,
                                viewModel.dbStateTime.formatDurationMs(true),
                                viewModel.playlist.value[trackIndex].title,
                                position.formatDurationMs(true)
                            )
                        } else getString(
                            R.string.video_server_bookmark_short,
                            viewModel.playlist.value[trackIndex].title,
                            position.formatDurationMs(true)
                        )
                    MaterialAlertDialogBuilder(this).apply {
                        setMessage(message)
                        setNegativeButton(getString(R.string.no), null)
                        // Accepting prepares the offered track at the offered position, passing
                        // false where selections from the list pass true.
                        setPositiveButton(getString(R.string.yes)) { _, _ ->
                            viewModel.checkFileAndPrepare(trackIndex, false, position)
                        }
                    }.show()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onSkipBackwards(skipBackwardsMillis: Long) {
        // Shows the skip length in whole seconds beside the button.
        binding.playbackSkipBackwardsValue.text = skipBackwardsMillis.msToSecs().toString()
    }

    @SuppressLint("SetTextI18n")
    override fun onSkipForwards(skipForwardsMillis: Long) {
        binding.playbackSkipForwardsValue.text = skipForwardsMillis.msToSecs().toString()
    }

    override fun onUserLeaveHint() {
        // Leaving the app during playback shrinks the player into picture-in-picture instead of
        // the default behaviour.
        if (shouldEnablePipMode()) {
            enablePipMode()
        } else {
            super.onUserLeaveHint()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent reuses this activity, so the view model is pointed at the new troya and
        // path; both extras must be present.
        viewModel.onNewIntent(
            intent?.getStringExtra("troya")!!, intent.getStringExtra("path")!!
        )
    }

    /**
     * The activity is recreated so the layout is rebuilt for the new window. The ViewModel
     * survives recreate(), so isInPipMode reapplies the visibility through updatePipModeVisibility.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The view model tracks the mode so updatePipModeVisibility can restore the right controls
        // after recreation.
        if (isInPictureInPictureMode) {
            viewModel.enterPipMode()
        } else {
            viewModel.exitPipMode()
        }
        recreate()
    }

    private fun prepareTutorial() {
        // Up to four spotlight targets are built in order, each with its own overlay inflated from
        // the same layout.
        val targets = ArrayList<Target>()

        val view1 = layoutInflater.inflate(
            R.layout.tutorial_target,
            FrameLayout(this)
        )
        // In landscape the highlighted rectangle is half the player's height and width.
        targets.add(
            Target.Builder()
                .setAnchor(binding.videoPlayer)
                .setShape(
                    RoundedRectangle(
                        if (isLandscape()) (binding.videoPlayer.height / 2).toFloat()
                        else binding.videoPlayer.height.toFloat(),
                        if (isLandscape()) (binding.videoPlayer.width / 2).toFloat()
                        else binding.videoPlayer.width.toFloat(), 20f
                    )
                )
                .setOverlay(view1)
                .build()
        )

        val view2 = layoutInflater.inflate(
            R.layout.tutorial_target,
            FrameLayout(this)
        )
        targets.add(
            Target.Builder()
                .setAnchor(binding.toolbar)
                .setShape(
                    RoundedRectangle(
                    binding.toolbar.height.toFloat(),
                    binding.toolbar.width.toFloat(),
                    20f
                ))
                .setOverlay(view2)
                .build()
        )

        val view3 = layoutInflater.inflate(
            R.layout.tutorial_target,
            FrameLayout(this)
        )
        targets.add(
            Target.Builder()
                .setAnchor(binding.playbackSpeed)
                .setShape(Circle(100f))
                .setOverlay(view3)
                .build()
        )

        val view4 = layoutInflater.inflate(
            R.layout.tutorial_target,
            FrameLayout(this)
        )
        // The fourth target, the tab at index 3, is added only in portrait, where the tab layout
        // is laid out.
        if (!isLandscape()) {
            targets.add(
                Target.Builder()
                    .setAnchor((binding.tabLayout?.getChildAt(0) as ViewGroup).getChildAt(3))
                    .setShape(Circle(120f))
                    .setOverlay(view4)
                    .build()
            )
        }

        val spotlight: Spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColorRes(R.color.tutorial_background)
            .setDuration(1000L)
            .setContainer(binding.root)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(
                object : OnSpotlightListener {
                    override fun onStarted() {
                        // NOOP
                    }

                    // Setting the flag when the tutorial ends, by either close button, stops the
                    // automatic run in onCreate.
                    override fun onEnded() {
                        val prefs = getSharedPreferences(
                            "FlutterSharedPreferences",
                            MODE_PRIVATE
                        )
                        prefs.edit {
                            putBoolean("player_tutorial", true)
                        }
                    }
                }
            )
            .build()

        val next = View.OnClickListener { spotlight.next() }
        val end = View.OnClickListener { spotlight.finish() }

        // The close button on each of the first three overlays advances, while the fourth one ends
        // the tour.
        view1.findViewById<View>(R.id.close_target).setOnClickListener(next)
        view2.findViewById<View>(R.id.close_target).setOnClickListener(next)
        view3.findViewById<View>(R.id.close_target).setOnClickListener(next)
        view4.findViewById<View>(R.id.close_target).setOnClickListener(end)

        view1.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_player_welcome_info)
        view2.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_player_snooze_bookmark)
        view3.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_player_playback_speed)
        view4.findViewById<TextView>(R.id.tutorial_message).text =
            getString(R.string.tutorial_player_download)

        // Every overlay's spotlight close button ends the whole tour at once.
        view1.findViewById<View>(R.id.close_spotlight).setOnClickListener(end)
        view2.findViewById<View>(R.id.close_spotlight).setOnClickListener(end)
        view3.findViewById<View>(R.id.close_spotlight).setOnClickListener(end)
        view4.findViewById<View>(R.id.close_spotlight).setOnClickListener(end)

        spotlight.start()
    }

    /**
     * Initialized with the activity instance, before onCreate registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_VIDEO_FINISH -> finish()
            }
        }
    }

    companion object {
        /**
         * The same string is the registered filter action and the action a sender must use.
         */
        const val ACTION_VIDEO_FINISH = "pl.alretix.videopoint.action.VIDEO_FINISH"
    }
}
