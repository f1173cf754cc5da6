/*
 * Lists the outline pages, each with the string resource shown as its tab title.
 */
package pl.alretix.videopoint.reader.outline

import androidx.annotation.StringRes
import pl.alretix.videopoint.R

internal enum class Outline(@StringRes val label: Int) {
    Toc(R.string.chapters),
    Bookmarks(R.string.bookmarks),
    Highlights(R.string.notes),
}
