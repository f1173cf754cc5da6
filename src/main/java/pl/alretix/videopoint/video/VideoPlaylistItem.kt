/*
 * Holds one playlist entry, with its download state worked out from a mutable downloadProgress
 * percentage.
 */
package pl.alretix.videopoint.video

import pl.alretix.videopoint.utils.formatDurationMs

data class VideoPlaylistItem (
    val index: Int,
    val title: String,
    val duration: Long,
    val fileName: String,
    val hash: String,
    var downloadProgress: Int
) {
    val formattedDuration: String
        get() = duration.formatDurationMs(false)

    /**
     * 0 and 100 are excluded: 0 is not started, 50 is downloading and 100 is downloaded.
     */
    val isDownloading: Boolean get() = downloadProgress in 1..99

    val isDownloaded: Boolean get() = downloadProgress == 100

}
