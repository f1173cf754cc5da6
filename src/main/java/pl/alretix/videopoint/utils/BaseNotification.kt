/*
 * Builds notifications on their own channel: creating an instance registers the channel, a
 * subclass fills in the builder and supplies the id, and post and cancel then show or remove the
 * notification under that id.
 */
package pl.alretix.videopoint.utils

import android.app.NotificationManager
import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

abstract class BaseNotification(
	private val context: Context,
	channelInfo: ChannelInfo,
	important: Boolean = false,
	private val mediaSession: Boolean = false
) : NotificationCompat.Builder(context, channelInfo.id) {

	/**
	 * This must stay above the init block, because initializers and init blocks run in source
	 * order and createChannel uses it.
	 */
	private val notificationManager = NotificationManagerCompat.from(context)

	init {
		// Important channels get default importance with lights and vibration, and the rest get
		// low importance with both turned off.
		val importance = if (important) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW
		createChannel(channelInfo, importance, important)
	}

	abstract val id: Int

	private fun createChannel(channelInfo: ChannelInfo, importance: Int, important: Boolean) {
		val channel = NotificationChannelCompat.Builder(channelInfo.id, importance)
			.setName(context.getString(channelInfo.nameRes))
			.setLightsEnabled(important)
			.setVibrationEnabled(important)
			.setShowBadge(false)
			.build()
		notificationManager.createNotificationChannel(channel)
	}

	fun post() {
		// A media session notification is posted even when the app's notifications are turned off.
		if (notificationManager.areNotificationsEnabled() || mediaSession) {
			notificationManager.notify(id, build())
		}
	}

	fun cancel() {
		notificationManager.cancel(id)
	}

	data class ChannelInfo(
		val id: String,
		@StringRes val nameRes: Int
	)
}
