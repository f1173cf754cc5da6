/*
 * Builds a ready-to-post alert tied to a media session: tapping it opens the session's activity
 * and dismisses the alert. It is posted without sound in the video alert channel, with public
 * lock-screen visibility. Title and content are string resources resolved once, at construction.
 */
package pl.alretix.videopoint.video

import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.media3.session.MediaSession
import pl.alretix.videopoint.R
import pl.alretix.videopoint.utils.BaseNotification

class VideoAlertNotification(
    context: Context, @StringRes title: Int, @StringRes content: Int,
    mediaSession: MediaSession
) : BaseNotification(context, VIDEO_ALERT_CHANNEL, true) {

    override val id: Int
        get() = NOTIFICATION_ID
    
    init {
        setAutoCancel(true)
        setCategory(NotificationCompat.CATEGORY_MESSAGE)
        setContentIntent(mediaSession.sessionActivity)
        setContentTitle(context.getString(title))
        setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        setContentText(context.getString(content))
        setShowWhen(false)

        setSilent(true)
        setSmallIcon(R.drawable.ic_notification_logo)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        setPriority(NotificationCompat.PRIORITY_DEFAULT)
    }

    companion object {
        private val VIDEO_ALERT_CHANNEL = ChannelInfo("pl.alretix.videopoint.channel.VIDEO_ALERT", R.string.video_alert_channel)
        /**
         * Fixed id, so posting a new alert replaces the one already shown instead of adding
         * another.
         */
        const val NOTIFICATION_ID = 279630
    }
}
