/*
 * Returns the activity's defaultViewModelProviderFactory, read again on each call rather than
 * captured at construction.
 */
package pl.alretix.videopoint.video

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class VideoViewModelFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
