/*
 * Returns the analytics instance for the application context, which the library shares across
 * calls.
 */
package pl.alretix.videopoint.video

import android.app.Application

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsProvider(private val application: Application) : () -> FirebaseAnalytics {
    override fun invoke(): FirebaseAnalytics =
        FirebaseAnalytics.getInstance(application.applicationContext)
}
