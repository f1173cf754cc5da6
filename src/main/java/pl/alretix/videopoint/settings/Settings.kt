/*
 * Exposes one private shared-preferences file as typed properties for player, reader, download and
 * permission options. Each getter returns a default when its key is absent, and each setter queues
 * a write. When a callback is given, the instance registers itself as a change listener and
 * forwards the new values of eight keys to that callback; release removes the listener. Screen
 * orientation is stored as a small code and handed to callers as an ActivityInfo constant.
 */
package pl.alretix.videopoint.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.ActivityInfo
import androidx.core.content.edit

class Settings(
    context: Context,
    private val callback: Callback? = null
) : OnSharedPreferenceChangeListener {

    companion object {
        private const val DOWNLOAD_WIFI =
            "VDP_DOWNLOAD_WIFI"
        private const val LOCATION_PERMISSION =
            "VDP_ASKED_LOCATION_PERMISSION"
        private const val OFFLINE_MODE =
            "VDP_USE_OFFLINE_MODE"
        private const val PICTURE_IN_PICTURE =
            "VDP_USE_PICTURE_IN_PICTURE"
        private const val PLAYER_TUTORIAL =
            "VDP_PLAYER_TUTORIAL"
        private const val READER_BOOKMARK =
            "VDP_READER_BOOKMARK"
        private const val READER_TUTORIAL =
            "VDP_READER_TUTORIAL"
        private const val SCREEN_ORIENTATION =
            "VDP_ROTATE_SCREEN"
        private const val SKIP_BACKWARDS =
            "VDP_SKIP_BACKWARDS_VALUE"
        private const val SKIP_FORWARDS =
            "VDP_SKIP_FORWARDS_VALUE"
        private const val TRACK_DURATION =
            "VDP_USE_TRACK_DURATION"
        private const val VOLUME_KEYS =
            "VDP_USE_VOLUME_KEYS"
    }

    /**
     * Every property and the listener share this one file, so a write from another instance or
     * another writer of the same file also reaches onSharedPreferenceChanged.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Registers only when there is a callback to notify; Android holds listeners weakly, so this
     * instance must stay referenced for changes to arrive.
     */
    init {
        callback?.run {
            preferences.registerOnSharedPreferenceChangeListener(this@Settings)
        }
    }

    /**
     * Raw code as stored: 0 leaves the choice to the user, 1 is portrait and 2 is landscape
     * following the sensor, as mapped in toActivityInfo.
     */
    var screenOrientation: Int
        get() = preferences.getInt(SCREEN_ORIENTATION, 0)
        set(value) {
            // The in-memory value changes at once and the disk write happens in the background, so
            // a read right after this setter already sees the new value.
            preferences.edit {
                putInt(SCREEN_ORIENTATION, value)
                apply()
            }
        }

    /**
     * Goes through toActivityInfo, so a stored 2 yields SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
     */
    val screenOrientationActivityInfo: Int
        get() = preferences.getInt(SCREEN_ORIENTATION, 0).toActivityInfo()

    /**
     * Codes outside 0 to 2, such as 5, fall back to SCREEN_ORIENTATION_USER, the same as code 0.
     */
    private fun Int.toActivityInfo() = when (this) {
        0 -> ActivityInfo.SCREEN_ORIENTATION_USER
        1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_USER
    }

    var volumeKeys: Boolean
        get() = preferences.getBoolean(VOLUME_KEYS, true)
        set(value) {
            preferences.edit {
                putBoolean(VOLUME_KEYS, value)
                apply()
            }
        }

    /**
     * Milliseconds, 30000 (30 seconds) when never set; skipping forwards uses the same default.
     */
    var skipBackwardsMillis: Long
        get() = preferences.getLong(SKIP_BACKWARDS, 30000)
        set(value) {
            preferences.edit {
                putLong(SKIP_BACKWARDS, value)
                apply()
            }
        }

    var skipForwardsMillis: Long
        get() = preferences.getLong(SKIP_FORWARDS, 30000)
        set(value) {
            preferences.edit {
                putLong(SKIP_FORWARDS, value)
                apply()
            }
        }

    var offlineMode: Boolean
        get() = preferences.getBoolean(OFFLINE_MODE, false)
        set(value) {
            preferences.edit {
                putBoolean(OFFLINE_MODE, value)
                apply()
            }
        }

    var trackDuration: Boolean
        get() = preferences.getBoolean(TRACK_DURATION, true)
        set(value) {
            preferences.edit {
                putBoolean(TRACK_DURATION, value)
                apply()
            }
        }

    var downloadWifi: Boolean
        get() = preferences.getBoolean(DOWNLOAD_WIFI, false)
        set(value) {
            preferences.edit {
                putBoolean(DOWNLOAD_WIFI, value)
                apply()
            }
        }

    var pictureInPicture: Boolean
        get() = preferences.getBoolean(PICTURE_IN_PICTURE, true)
        set(value) {
            preferences.edit {
                putBoolean(PICTURE_IN_PICTURE, value)
                apply()
            }
        }

    var playerTutorial: Boolean
        get() = preferences.getBoolean(PLAYER_TUTORIAL, true)
        set(value) {
            preferences.edit {
                putBoolean(PLAYER_TUTORIAL, value)
                apply()
            }
        }

    var readerTutorial: Boolean
        get() = preferences.getBoolean(READER_TUTORIAL, true)
        set(value) {
            preferences.edit {
                putBoolean(READER_TUTORIAL, value)
                apply()
            }
        }

    var readerBookmark: Boolean
        get() = preferences.getBoolean(READER_BOOKMARK, false)
        set(value) {
            preferences.edit {
                putBoolean(READER_BOOKMARK, value)
                apply()
            }
        }

    var locationPermission: Boolean
        get() = preferences.getBoolean(LOCATION_PERMISSION, false)
        set(value) {
            preferences.edit {
                putBoolean(LOCATION_PERMISSION, value)
                apply()
            }
        }

    /**
     * Stops forwarding changes; after this call no callback method runs for later writes.
     */
    fun release() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Rereads each changed value through its getter, so the default comes back if the key was
     * removed. The tutorial, bookmark and location keys are not listed and trigger nothing, and a
     * null key matches no branch.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            VOLUME_KEYS -> callback?.onVolumeKeys(volumeKeys)
            SKIP_BACKWARDS -> callback?.onSkipBackwards(skipBackwardsMillis)
            SKIP_FORWARDS -> callback?.onSkipForwards(skipForwardsMillis)
            // Callers receive the ActivityInfo constant, not the stored code: a stored 1 arrives
            // as SCREEN_ORIENTATION_PORTRAIT.
            SCREEN_ORIENTATION -> callback?.onScreenOrientation(
                screenOrientationActivityInfo
            )
            OFFLINE_MODE -> callback?.onOfflineMode(offlineMode)
            TRACK_DURATION -> callback?.onTrackDuration(trackDuration)
            DOWNLOAD_WIFI -> callback?.onDownloadWifi(downloadWifi)
            PICTURE_IN_PICTURE -> callback?.onPictureInPicture(pictureInPicture)
        }
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the changes it
     * cares about.
     */
    interface Callback {
        fun onVolumeKeys(volumeKeys: Boolean) {}
        fun onSkipBackwards(skipBackwards: Long) {}
        fun onSkipForwards(skipForwards: Long) {}
        fun onScreenOrientation(screenOrientation: Int) {}
        fun onOfflineMode(offlineMode: Boolean) {}
        fun onTrackDuration(trackDuration: Boolean) {}
        fun onDownloadWifi(downloadWifi: Boolean) {}
        fun onPictureInPicture(pictureInPicture: Boolean) {}
    }

}
