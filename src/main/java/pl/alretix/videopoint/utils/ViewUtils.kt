/*
 * Extension helpers for views and windows: a snackbar with one action, edge-to-edge layout, light
 * or dark system bar content, and screen brightness. applyEdgeToEdgeWindow and
 * applyLeftRightInsets work as a pair on API R and up and on older APIs. On each inset pass, the
 * root view takes the left and right system bar insets as its own padding. It then passes only the
 * top and bottom insets on to its children. Each helper checks the API level and picks the newer
 * or the deprecated platform call.
 */
package pl.alretix.videopoint.utils

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.google.android.material.snackbar.Snackbar
import pl.alretix.videopoint.R

fun View.showSnackbar(text: String, @StringRes actionTextRes: Int, onActionClick: () -> Unit) {
    // The snackbar uses the short duration, so it hides by itself. Tapping the action calls
    // onActionClick and dismisses the bar. The action text colour comes from the theme's
    // colorOnSecondary attribute.
    val snackbar = Snackbar.make(this, text, Snackbar.LENGTH_SHORT)
        .setAction(actionTextRes) { onActionClick() }
        .setActionTextColor(context.getAttrColorCompat(R.attr.colorOnSecondary))
    snackbar.show()
}

/**
 * Sets [AppCompatActivity] to a "full screen" look (without the status and bottom bars, allowing you to customize
 * them) and registers left and right insets received from [binding]'s root view.
 * It allows for using custom status & navigation bars.
 */
fun AppCompatActivity.applyEdgeToEdgeWindow(binding: ViewBinding) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // With this off, the window stops padding content for the bars, and the listener below
        // must handle the insets.
        window?.setDecorFitsSystemWindows(false)

        // The insets are read while ignoring visibility, so the padding stays the same when the
        // bars are hidden. Only system bar and gesture insets are copied into the new object. All
        // other inset types are dropped before the helper sees them.
        binding.root.setOnApplyWindowInsetsListener { _, insets ->
            val mixedInsets = WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()))
                .setInsets(WindowInsets.Type.systemGestures(), insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemGestures()))
                .build()

            applyLeftRightInsets(mixedInsets, binding)
        }
    } else {
        binding.root.apply {
            // These flags lay the content out behind the navigation bar. They keep the layout
            // stable when the bars show or hide.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

            setOnApplyWindowInsetsListener { _, insets ->

                @Suppress("DEPRECATION")
                applyLeftRightInsets(insets, binding)
            }
        }
    }
}

/**
 * For example, insets of left 0, top 24, right 48 and bottom 0 give the root right padding of 48,
 * with its top and bottom padding kept. The helper then returns insets of (0, 24, 0, 0), so
 * children see no side insets.
 */
private fun applyLeftRightInsets(insets: WindowInsets, binding: ViewBinding): WindowInsets {
    val systemBarsInsets = insets.getSystemBarInsetsCompat()
    binding.root.apply {
        setPadding(
            systemBarsInsets.left,
            paddingTop,
            systemBarsInsets.right,
            paddingBottom
        )
    }

    return insets
        .replaceInsetsCompat(
            left = 0,
            right = 0,
            top = systemBarsInsets.top,
            bottom = systemBarsInsets.bottom,
        )
}

/**
 * Replaces the existing insets of the [WindowInsets] with the given parameters.
 */
private fun WindowInsets.replaceInsetsCompat(left: Int, top: Int, right: Int, bottom: Int): WindowInsets =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The builder starts from a copy of this object, so only the system bar insets are
        // replaced.
        WindowInsets.Builder(this)
            .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(left, top, right, bottom))
            .build()
    } else {
        @Suppress("DEPRECATION")
        replaceSystemWindowInsets(left, top, right, bottom)
    }

/**
 * Allows using a custom status bar by changing the colour of the status and navigation bar content
 * depending on the background set.
 */
fun Window.setLightStatusBar(isDarkMode: Boolean) {
    // The check is strictly greater than R, so API R itself takes the systemUiVisibility branch
    // below.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        if (isDarkMode) {
            // The mask is the light-status flag and the value is 0, so only that bit is cleared.
            // This gives light icons for a dark background.
            insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            // Here the value equals the mask, so only the light flag is set. This gives dark icons
            // for a light background.
            insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        }
    } else {
        if (isDarkMode) {
            // Assigning the whole value replaces every flag on the decor view, not just the light
            // ones.
            decorView.systemUiVisibility = 0
        } else {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}

fun Window.setBrightness(value: Float) {
    // The changed params must be assigned back to attributes for the window to apply the new
    // brightness.
    val layoutParams = attributes
    layoutParams.screenBrightness = value
    attributes = layoutParams
}
