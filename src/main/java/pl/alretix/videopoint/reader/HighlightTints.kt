/*
 * Supplies, on each call, a map from the four highlight colour selector view IDs to their tint
 * colours read from the app's resources.
 */
package pl.alretix.videopoint.reader

import android.app.Application
import pl.alretix.videopoint.R
import pl.alretix.videopoint.utils.getColorCompat

internal typealias HighlightTints =
    () -> Map<
            // Selector view ID
            Int,
            // A tint color
            Int,
            >

/**
 * Colours are resolved through the application context each time the returned lambda runs, not
 * once when HighlightTints is created.
 */
internal fun HighlightTints(
    application: Application
) = {
    mapOf(
        R.id.selector_yellow to application.applicationContext.getColorCompat(
            R.color.selector_yellow
        ),
        R.id.selector_orange to application.applicationContext.getColorCompat(
            R.color.selector_orange
        ),
        R.id.selector_green to application.applicationContext.getColorCompat(
            R.color.selector_green
        ),
        R.id.selector_blue to application.applicationContext.getColorCompat(
            R.color.selector_blue
        ),
    )
}
