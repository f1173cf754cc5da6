/*
 * Launches ReaderActivity with a troya and path as intent extras, and reads the same pair back
 * from the result intent. ReaderActivity also calls parseIntent to read its own launch arguments.
 * Both directions go through parseExtras, which rejects missing or empty values.
 */
package pl.alretix.videopoint.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

class ReaderActivityContract : ActivityResultContract<ReaderActivityContract.Arguments, ReaderActivityContract.Arguments?>() {

    override fun createIntent(context: Context, input: Arguments): Intent {
        val args = bundleOf("troya" to input.troya, "path" to input.path)
        return Intent(context, ReaderActivity::class.java).apply {
            // Restricts the intent to this app's package.
            setPackage(context.packageName)
            putExtras(args)
        }
    }

    /**
     * The result code is ignored; a null intent yields null, while an intent without extras
     * throws.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Arguments? =
        intent?.let { parseExtras(requireNotNull(it.extras)) }

    companion object {
        fun parseIntent(activity: Activity): Arguments {
            return parseExtras(requireNotNull(activity.intent.extras))
        }

        private fun parseExtras(extras: Bundle): Arguments {
            val troya = extras.getString("troya")
            val path = extras.getString("path")
            // check throws IllegalStateException when either value is null or empty, for example
            // on a launch that sets only path.
            check(!troya.isNullOrEmpty())
            check(!path.isNullOrEmpty())
            return Arguments(troya, path)
        }
    }

    data class Arguments(
        val troya: String,
        val path: String
    )
}
