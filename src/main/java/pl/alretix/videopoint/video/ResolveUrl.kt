/*
 * Builds the URL for a playlist index from the shared credentials and the model's troya.
 */
package pl.alretix.videopoint.video

import pl.alretix.videopoint.Functions

suspend fun resolveUrl(model: VideoViewModel, index: Int): String =
    Functions.prepareUrl(
        model.singleton.credentials, model.troya,
        index, "", ""
    )
