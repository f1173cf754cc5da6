/*
 * Creates a new Settings on each call with the model as its callback; the cast throws unless the
 * model implements Settings.Callback.
 */
package pl.alretix.videopoint.video

import android.app.Application

import pl.alretix.videopoint.settings.Settings

class SettingsFactory(private val application: Application, private val model: VideoViewModel) :
    () -> Settings {
    override fun invoke(): Settings =
        Settings(application.applicationContext, model as Settings.Callback)
}
