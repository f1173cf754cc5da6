/*
 * Builds a fresh player on each call with the model's audio attributes and audio-focus handling
 * on, pausing when headphones unplug, and attaches the model's listener before returning.
 */
package pl.alretix.videopoint.video

import android.app.Application

import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerFactory(private val application: Application, private val model: VideoViewModel) :
    () -> ExoPlayer {
    override fun invoke(): ExoPlayer =
        ExoPlayer.Builder(application.applicationContext)
            .setAudioAttributes(model.audioAttributes, true)
            .setHandleAudioBecomingNoisy(true).setUsePlatformDiagnostics(false)
            .build().also { it.addListener(model.playerListener) }
}
