/*
 * Bound reference to VideoActivity.updateVideo that accepts a nullable Video and passes null
 * through unchanged, so updateVideo receives null as well.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

import pl.alretix.videopoint.db.entities.Video

private class UpdateVideoReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updateVideo", "updateVideo(Lpl/alretix/videopoint/db/entities/Video;)V", 0), (Video?) -> Any? {
    override fun invoke(video: Video?) = (receiver as VideoActivity).updateVideo(video)
}
