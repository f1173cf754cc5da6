/*
 * Returns the activity's viewModelStore, read on each call rather than captured at construction.
 */
package pl.alretix.videopoint.video

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class VideoViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
