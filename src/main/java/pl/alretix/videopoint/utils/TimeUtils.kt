package pl.alretix.videopoint.utils

/**
 * Time values in the player come in milliseconds (ms), deciseconds (ds, the seek bar's unit) and
 * seconds (secs). Conversions to a larger unit truncate.
 */
fun Long.msToDs() = this / 100

fun Long.dsToMs() = this * 100

fun Long.msToSecs() = this / 1000

fun Long.formatDurationMs(isElapsed: Boolean) = msToSecs().formatDurationSecs(isElapsed)

fun Long.formatDurationDs(isElapsed: Boolean) = dsToMs().formatDurationMs(isElapsed)

/**
 * Formats seconds as "m:ss", or "h:mm:ss" from one hour on, e.g. 75 gives "1:15" and 3725 gives
 * "1:02:05". A duration (not [isElapsed]) of 0 is not known yet and is shown as "--:--".
 */
fun Long.formatDurationSecs(isElapsed: Boolean): String {
    if (!isElapsed && this == 0L) return "--:--"
    val hours = this / 3600
    val minutes = this % 3600 / 60
    val seconds = this % 60
    return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
    else String.format("%d:%02d", minutes, seconds)
}
