package pl.alretix.videopoint.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.video.Player
import pl.alretix.videopoint.video.Player.Companion.TROYA
import pl.alretix.videopoint.video.Player.Companion.idle
import pl.alretix.videopoint.video.Player.Companion.idleUntil

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "pl")
class SettingsActivityTest {
    private val player = Player()

    @After
    fun close() = player.close()

    /** Job 18, player rows: opened from the player, changes are stored and the open player follows. */
    @Test
    fun playerRowsStoreChangesThatTheOpenPlayerPicksUp() {
        shadowOf(player.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val video = player.open(TROYA, player.course(bookmark = "0;120000;1.0;progress;0")).get()
        idleUntil { !video.viewModel.isLoading.value }
        assertEquals("30", video.findViewById<TextView>(R.id.playback_skip_backwards_value).text)

        video.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(video).nextStartedActivity).setup().get()
        val shown = listOf(
            R.id.header_player_options, R.id.preference_offline_mode, R.id.preference_skip_backwards, R.id.preference_skip_forwards,
            R.id.preference_use_track_duration, R.id.preference_download_only_wifi, R.id.preference_picture_in_picture,
            R.id.header_reading, R.id.preference_rotate_screen, R.id.preference_use_volume_keys
        ).map { settings.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, true, true, true, true, true, true, false, false, false), shown)

        // A row tap toggles its checkbox, which stores the value.
        settings.findViewById<View>(R.id.preference_offline_mode).performClick()
        assertTrue(player.prefs.getBoolean("VDP_USE_OFFLINE_MODE", false))

        // Skip backwards: 10 s from the slider dialog; the player's label and button follow.
        settings.findViewById<View>(R.id.preference_skip_backwards).performClick()
        idleUntil { settings.supportFragmentManager.findFragmentByTag("pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG")?.isResumed == true }
        val skipDialog = (settings.supportFragmentManager.findFragmentByTag("pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG") as DialogFragment).requireDialog() as AlertDialog
        skipDialog.findViewById<Slider>(R.id.slider)!!.value = 10f
        skipDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(Duration.ZERO)
        assertEquals(10000L, player.prefs.getLong("VDP_SKIP_BACKWARDS_VALUE", 0))
        assertEquals("10 s", settings.findViewById<View>(R.id.preference_skip_backwards).findViewById<TextView>(android.R.id.summary).text)
        assertEquals("10", video.findViewById<TextView>(R.id.playback_skip_backwards_value).text)
        video.findViewById<View>(R.id.playback_skip_backwards).performClick()
        idleUntil { video.viewModel.exoPlayer.currentPosition == 110000L }

        // Duration of the album instead of the chapter: the player's duration label follows.
        settings.findViewById<View>(R.id.preference_use_track_duration).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        idle(Duration.ZERO)
        assertFalse(player.prefs.getBoolean("VDP_USE_TRACK_DURATION", true))
        assertFalse(video.viewModel.useTrackDuration.value)
        assertEquals("28:00", video.findViewById<TextView>(R.id.playback_duration).text)
    }

    /** Job 18, reader rows (the PDF reader's menu opens it without the extra). */
    @Test
    fun readerRowsStoreRotationAndVolumeKeys() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(player.app, SettingsActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.preference_rotate_screen).visibility)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.preference_use_volume_keys).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.preference_skip_backwards).visibility)

        settings.findViewById<View>(R.id.preference_use_volume_keys).performClick()
        assertFalse(player.prefs.getBoolean("VDP_USE_VOLUME_KEYS", true))

        settings.findViewById<View>(R.id.preference_rotate_screen).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(2)
        idle(Duration.ZERO)
        assertEquals(2, player.prefs.getInt("VDP_ROTATE_SCREEN", 0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.requestedOrientation)
        assertEquals(
            settings.getString(R.string.screen_orientation_landscape),
            settings.findViewById<View>(R.id.preference_rotate_screen).findViewById<TextView>(android.R.id.summary).text
        )
    }
}
