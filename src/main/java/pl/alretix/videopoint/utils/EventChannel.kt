package pl.alretix.videopoint.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * One-shot events from a view model to its screens. Events sent while no receiver is started wait
 * in [channel] and are handled once one is; each event is handled by one receiver.
 */
class EventChannel<T>(private val channel: Channel<T>, private val sendScope: CoroutineScope) {

    fun send(event: T) {
        sendScope.launch { channel.send(event) }
    }

    /**
     * Hands each event to [block] while [owner] is at least started.
     */
    fun receive(owner: LifecycleOwner, block: suspend (T) -> Unit) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                for (event in channel) block(event)
            }
        }
    }
}
