/*
 * Shows a settings screen whose values live in a Settings object, which is given this activity
 * both as context and as its Callback. onCreate inflates the layout, lets content draw behind the
 * system bars and pads the root by their insets. It then calls the four Callback methods once with
 * the stored values, so summaries and orientation are set before any user change. Checkbox rows
 * flip their checkbox, whose listener writes the setting, while the orientation, skip and track
 * duration rows open dialogs. A boolean extra chooses between the reading group and the player
 * group of rows, and Settings is released in onDestroy.
 */
package pl.alretix.videopoint.settings

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ActivitySettingsBinding
import pl.alretix.videopoint.utils.getSystemBarInsetsCompat
import pl.alretix.videopoint.utils.msToSecs
import pl.alretix.videopoint.views.dialog.CustomSkipDialog

class SettingsActivity : AppCompatActivity(), Settings.Callback {
  private lateinit var binding: ActivitySettingsBinding
  /**
   * Built lazily on first access, which happens in onCreate, so the activity already has a context
   * by then.
   */
  private val settings: Settings by lazy { Settings(this, this) }

  companion object {
    /**
     * Intent extra key for choosing the row group; when the extra is missing, getBooleanExtra
     * defaults to true and the reading rows are shown.
     */
    const val READER_SETTINGS = "READER_SETTINGS"
  }

  override fun onDestroy() {
    super.onDestroy()
    settings.release()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val readerSettings = intent.getBooleanExtra(READER_SETTINGS, true)

    binding = ActivitySettingsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // With decor fitting turned off, the listener below supplies the system bar padding so no row
    // sits under the status or navigation bar.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    binding.root
      .setOnApplyWindowInsetsListener { view, insets ->
        val systemBarInsets = insets.getSystemBarInsetsCompat()

        view.setPadding(
          systemBarInsets.left,
          systemBarInsets.top,
          systemBarInsets.right,
          systemBarInsets.bottom
        )

        // The insets are returned unchanged, without being consumed.
        insets
      }

    // onScreenOrientation takes the ActivityInfo constant from screenOrientationActivityInfo,
    // while the dialog below works with the index in screenOrientation.
    onScreenOrientation(settings.screenOrientationActivityInfo)
    onSkipBackwards(settings.skipBackwardsMillis)
    onSkipForwards(settings.skipForwardsMillis)
    onTrackDuration(settings.trackDuration)

    binding.toolbar.setNavigationOnClickListener { finish() }

    binding.headerReading.title.text = getString(R.string.reading)
    binding.preferenceRotateScreen.root.setOnClickListener {
      val choice = arrayOf(
        getString(R.string.screen_orientation_system),
        getString(R.string.screen_orientation_portrait),
        getString(R.string.screen_orientation_landscape)
      )

      val builder = MaterialAlertDialogBuilder(this).apply {
        setTitle(R.string.auto_rotate_screen)
        setNegativeButton(android.R.string.cancel, null)
        // The checked item is settings.screenOrientation used as an index into choice: 0 is
        // system, 1 is portrait and 2 is landscape, following the array order.
        setSingleChoiceItems(choice, settings.screenOrientation) { dialog, index ->
          settings.screenOrientation = index
          dialog.dismiss()
        }
      }

      builder.create()
      builder.show()
    }
    binding.preferenceRotateScreen.title.text = getString(R.string.auto_rotate_screen)
    binding.preferenceRotateScreen.checkbox.visibility = View.GONE

    binding.preferenceUseVolumeKeys.root.setOnClickListener {
      // Tapping anywhere on the row flips the checkbox, which fires the change listener set below,
      // so row taps and checkbox taps write the setting the same way.
      binding.preferenceUseVolumeKeys.checkbox.isChecked =
        !binding.preferenceUseVolumeKeys.checkbox.isChecked
    }
    binding.preferenceUseVolumeKeys.title.text = getString(R.string.use_volume_keys)
    binding.preferenceUseVolumeKeys.summary.visibility = View.GONE
    // The checked state is loaded before the listener is attached, so filling in the stored value
    // does not write it back.
    binding.preferenceUseVolumeKeys.checkbox.isChecked = settings.volumeKeys
    binding.preferenceUseVolumeKeys.checkbox.setOnCheckedChangeListener { _, isChecked ->
      settings.volumeKeys = isChecked
    }

    binding.headerPlayerOptions.title.text = getString(R.string.player_options)
    binding.preferenceOfflineMode.root.setOnClickListener {
      binding.preferenceOfflineMode.checkbox.isChecked =
        !binding.preferenceOfflineMode.checkbox.isChecked
    }
    binding.preferenceOfflineMode.title.text = getString(R.string.offline_mode)
    binding.preferenceOfflineMode.summary.text = getString(R.string.offline_mode_summary)
    binding.preferenceOfflineMode.checkbox.isChecked = settings.offlineMode
    binding.preferenceOfflineMode.checkbox.setOnCheckedChangeListener { _, isChecked ->
      settings.offlineMode = isChecked
    }

    binding.preferenceSkipBackwards.root.setOnClickListener {
      // The argument is true for skipping backwards and false for skipping forwards, and both
      // dialogs are shown under the same fragment tag.
      CustomSkipDialog
        .newInstance(true)
        .show(supportFragmentManager, "pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG")
    }
    binding.preferenceSkipBackwards.title.text = getString(R.string.skip_backwards)
    binding.preferenceSkipBackwards.checkbox.visibility = View.GONE

    binding.preferenceSkipForwards.root.setOnClickListener {
      CustomSkipDialog
        .newInstance(false)
        .show(supportFragmentManager, "pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG")
    }
    binding.preferenceSkipForwards.title.text = getString(R.string.skip_forwards)
    binding.preferenceSkipForwards.checkbox.visibility = View.GONE

    binding.preferenceUseTrackDuration.root.setOnClickListener {
      val choice = arrayOf(
        getString(R.string.use_track_duration_chapter_summary),
        getString(R.string.use_track_duration_album_summary)
      )

      val builder = MaterialAlertDialogBuilder(this).apply {
        setTitle(R.string.track_duration)
        setPositiveButton(null, null)
        setNegativeButton(android.R.string.cancel, null)
        // Index 0 is the chapter duration, index 1 the album duration
        setSingleChoiceItems(choice, if (settings.trackDuration) 0 else 1) { dialog, index ->
          settings.trackDuration = index == 0
          // Picking an item saves it and closes the dialog right away, so no confirm button is
          // needed.
          dialog.dismiss()
        }
      }

      builder.create()
      builder.show()
    }
    binding.preferenceUseTrackDuration.title.text = getString(R.string.track_duration)
    binding.preferenceUseTrackDuration.checkbox.visibility = View.GONE

    binding.preferenceDownloadOnlyWifi.root.setOnClickListener {
      binding.preferenceDownloadOnlyWifi.checkbox.isChecked =
        !binding.preferenceDownloadOnlyWifi.checkbox.isChecked
    }
    binding.preferenceDownloadOnlyWifi.title.text = getString(R.string.download_files_wifi_only)
    binding.preferenceDownloadOnlyWifi.summary.visibility = View.GONE
    binding.preferenceDownloadOnlyWifi.checkbox.isChecked = settings.downloadWifi
    binding.preferenceDownloadOnlyWifi.checkbox.setOnCheckedChangeListener { _, isChecked ->
      settings.downloadWifi = isChecked
    }

    binding.preferencePictureInPicture.root.setOnClickListener {
      binding.preferencePictureInPicture.checkbox.isChecked =
        !binding.preferencePictureInPicture.checkbox.isChecked
    }
    binding.preferencePictureInPicture.title.text = getString(R.string.automatic_picture_in_picture)
    binding.preferencePictureInPicture.summary.text = getString(R.string.picture_in_picture_summary)
    binding.preferencePictureInPicture.checkbox.isChecked = settings.pictureInPicture
    binding.preferencePictureInPicture.checkbox.setOnCheckedChangeListener { _, isChecked ->
      settings.pictureInPicture = isChecked
    }

    // One flag splits the screen: with readerSettings true, only the reading header, rotate screen
    // and volume keys rows stay visible; with false, only the player header and its six rows do.
    binding.headerPlayerOptions.root.isVisible = !readerSettings
    binding.preferenceSkipBackwards.root.isVisible = !readerSettings
    binding.preferenceSkipForwards.root.isVisible = !readerSettings
    binding.preferenceOfflineMode.root.isVisible = !readerSettings
    binding.preferenceUseTrackDuration.root.isVisible = !readerSettings
    binding.preferenceDownloadOnlyWifi.root.isVisible = !readerSettings
    binding.preferencePictureInPicture.root.isVisible = !readerSettings

    binding.headerReading.root.isVisible = readerSettings
    binding.preferenceRotateScreen.root.isVisible = readerSettings
    binding.preferenceUseVolumeKeys.root.isVisible = readerSettings

    // Hide the picture-in-picture option where the device does not support it
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      !packageManager.hasSystemFeature(FEATURE_PICTURE_IN_PICTURE)
    ) {
      // This runs after the visibility block, so it overrides the value set for this row there.
      // For example, on a device below Android O the row stays hidden even when readerSettings is
      // false.
      binding.preferencePictureInPicture.root.isVisible = false
    }
  }

  override fun onScreenOrientation(screenOrientation: Int) {
    // The ActivityInfo constant is mapped to a label; SCREEN_ORIENTATION_USER and any unknown
    // value both show the system label.
    binding.preferenceRotateScreen.summary.text = when (screenOrientation) {
      SCREEN_ORIENTATION_SENSOR_LANDSCAPE -> getString(R.string.screen_orientation_landscape)
      SCREEN_ORIENTATION_PORTRAIT -> getString(R.string.screen_orientation_portrait)
      SCREEN_ORIENTATION_USER -> getString(R.string.screen_orientation_system)
      else -> getString(R.string.screen_orientation_system)
    }

    // The chosen orientation is applied to this screen as well, so the effect shows at once.
    requestedOrientation = screenOrientation
  }

  override fun onSkipBackwards(skipBackwards: Long) {
    // The stored value is in milliseconds and is converted by msToSecs before being formatted into
    // R.string.seconds.
    binding.preferenceSkipBackwards.summary.text = getString(R.string.seconds, skipBackwards.msToSecs())
  }

  override fun onSkipForwards(skipForwards: Long) {
    binding.preferenceSkipForwards.summary.text = getString(R.string.seconds, skipForwards.msToSecs())
  }

  /**
   * The summary follows the same mapping as the dialog above: true shows the chapter text and
   * false shows the album text.
   */
  override fun onTrackDuration(trackDuration: Boolean) {
    // The text is chosen from settings.trackDuration rather than from the trackDuration parameter.
    binding.preferenceUseTrackDuration.summary.text = if (settings.trackDuration) {
      getString(R.string.use_track_duration_chapter_summary)
    } else {
      getString(R.string.use_track_duration_album_summary)
    }
  }
}
