// Stand-in for the Readium Kotlin toolkit's org.readium.r2.shared.UserException (written from this
// project's call sites).
package org.readium.r2.shared

import android.content.Context

/**
 * An exception that carries a message that can be shown to the user.
 */
open class UserException(
    private val userMessage: String,
    cause: Throwable? = null
) : Exception(userMessage, cause) {

    /** The message to show to the user. */
    open fun getUserMessage(context: Context): String = userMessage
}
