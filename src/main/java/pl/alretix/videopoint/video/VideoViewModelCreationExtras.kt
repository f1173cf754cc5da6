/*
 * Supplies CreationExtras for creating the view model: the producer's result when a producer was
 * given, otherwise the activity's defaultViewModelCreationExtras.
 */
package pl.alretix.videopoint.video

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class VideoViewModelCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The elvis falls back only when extrasProducer itself is null, because the producer's result
     * type is non-null.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
