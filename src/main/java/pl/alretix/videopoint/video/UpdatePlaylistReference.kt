/*
 * Bound reference handing a List of VideoPlaylistItem to VideoActivity.updatePlaylist; the JVM
 * signature names only java/util/List because the element type is erased.
 */
package pl.alretix.videopoint.video

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdatePlaylistReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, VideoActivity::class.java, "updatePlaylist", "updatePlaylist(Ljava/util/List;)V", 0), (List<VideoPlaylistItem>) -> Any? {
    override fun invoke(playlist: List<VideoPlaylistItem>) =
        (receiver as VideoActivity).updatePlaylist(playlist)
}
