/*
 * On each poll tick, copies the player position, converted by msToDs, into the model's state, and
 * stops at the first tick when playback is paused.
 */
package pl.alretix.videopoint.video

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile

import pl.alretix.videopoint.utils.msToDs

suspend fun pollPosition(model: VideoViewModel, pollFlow: Flow<Long>) {
    pollFlow.takeWhile { model.exoPlayer.isPlaying }
        .collect { model._positionDs.value = model.exoPlayer.currentPosition.msToDs() }
}
