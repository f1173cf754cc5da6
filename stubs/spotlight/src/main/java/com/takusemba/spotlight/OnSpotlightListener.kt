// Stand-in for the Spotlight library (com.takusemba.spotlight.OnSpotlightListener), written from
// this project's callers.
package com.takusemba.spotlight

interface OnSpotlightListener {
    /** The spotlight is shown, with its first target. */
    fun onStarted()

    /** The spotlight is gone: after the last target or on finish(). */
    fun onEnded()
}
