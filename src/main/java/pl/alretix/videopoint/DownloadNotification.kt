/*
 * Builds a silent, public notification for downloads that opens MainActivity when tapped. It first
 * shows an indeterminate bar. Each updateProgress call then switches it to a determinate bar and
 * posts it again, at most once per second.
 */
package pl.alretix.videopoint

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import pl.alretix.videopoint.utils.BaseNotification
import pl.alretix.videopoint.utils.newActivityPendingIntent

/**
 * Notification informing the user of the ongoing download progress.
 */
class DownloadNotification(
    context: Context
): BaseNotification(context, DOWNLOAD_CHANNEL) {

    companion object {
        const val NOTIFICATION_ID = 772211

        private val DOWNLOAD_CHANNEL = ChannelInfo(
            id = "pl.alretix.videopoint.channel.DOWNLOAD",
            nameRes = R.string.download_channel
        )
    }

    override val id = NOTIFICATION_ID

    init {
        setCategory(NotificationCompat.CATEGORY_PROGRESS)
        setContentTitle(context.getString(R.string.downloading))

        val intent = Intent(context, MainActivity::class.java)
        // Setting the package restricts the intent to this app.
        intent.`package` = context.packageName
        setContentIntent(context.newActivityPendingIntent(intent))

        // Indeterminate bar until the first updateProgress call supplies real numbers.
        setProgress(0, 0, true)
        setShowWhen(false)
        setSilent(true)
        setSmallIcon(R.drawable.ic_notification_download)
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    }

    /**
     * A value of -1 means nothing has been posted yet, so the first update always goes through.
     */
    private var lastUpdateTime: Long = -1

    fun updateProgress(current: Int, total: Int) {
        val now = SystemClock.elapsedRealtime()

        // Throttle the number of updates to at most one per second.
        if (lastUpdateTime > -1 && now - lastUpdateTime < Consts.DELAY_ONE_SEC)
            return
        lastUpdateTime = SystemClock.elapsedRealtime()

        // total is the bar's maximum and current is the filled amount.
        setProgress(total, current, false)

        post()
    }
}
