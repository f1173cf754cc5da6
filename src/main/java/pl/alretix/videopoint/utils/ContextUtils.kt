/*
 * Extension helpers on Context and Int that wrap resource, theme, pending intent, system service,
 * toast and permission lookups, most as a single call into the platform or ContextCompat. A few
 * build on each other: getAttrColorCompat uses getColorCompat, the action overload of
 * newBroadcastPendingIntent builds an Intent and calls the Intent overload, and getStateListCompat
 * falls back to the stateList property.
 */
package pl.alretix.videopoint.utils

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Toast
import androidx.annotation.ArrayRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlin.reflect.KClass

/**
 * Gets attribute color value from [attr] ID.
 * Works for both color reference and color hex value.
 */
fun Context.getAttrColorCompat(@AttrRes attr: Int) = TypedValue().also {
	// With resolveRefs set to true, a chain of theme references is followed to its final value.
	theme.resolveAttribute(attr, it, true)
}.let {
	// A nonzero resourceId means the attribute led to a color resource, which getColorCompat then
	// loads; otherwise data already holds the color value.
	if (it.resourceId != 0) getColorCompat(it.resourceId) else it.data
}

fun Context.getColorCompat(@ColorRes color: Int) = ContextCompat.getColor(this, color)

fun Context.getDimen(@DimenRes dimen: Int) = resources.getDimension(dimen)

fun Context.getDimenSize(@DimenRes dimen: Int) = resources.getDimensionPixelSize(dimen)

fun Context.getDrawableCompat(@DrawableRes drawable: Int): Drawable =
	ContextCompat.getDrawable(this, drawable) ?: throw IllegalArgumentException("Invalid resource: Drawable was null")

fun Context.getDrawableToStringResource(@DrawableRes drawableId: Int): String {
	return ContentResolver.SCHEME_ANDROID_RESOURCE +
		"://" + resources.getResourcePackageName(drawableId) + '/' + resources.getResourceTypeName(drawableId) +
		'/' + resources.getResourceEntryName(drawableId)
}

/**
 * The value is passed both as the quantity that picks the plural form and as the format argument,
 * so the string can show the count.
 */
fun Context.getPlural(@PluralsRes pluralsRes: Int, value: Int) = resources.getQuantityString(
	pluralsRes, value, value
)

/**
 * On API 23 and later, FLAG_IMMUTABLE is added to the given flag, so the default becomes
 * FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE; older versions get the flag unchanged.
 */
inline fun Context.newActivityPendingIntent(
	intent: Intent,
	requestCode: Int = 0,
	flag: Int = PendingIntent.FLAG_UPDATE_CURRENT
) = PendingIntent.getActivity(this, requestCode, intent, if (Build.VERSION.SDK_INT >= 23) flag or PendingIntent.FLAG_IMMUTABLE else flag)

/**
 * Uses the same flag handling as the activity variant, but for broadcasts.
 */
inline fun Context.newBroadcastPendingIntent(
	intent: Intent,
	requestCode: Int = 0,
	flag: Int = PendingIntent.FLAG_UPDATE_CURRENT
) = PendingIntent.getBroadcast(this, requestCode, intent, if (Build.VERSION.SDK_INT >= 23) flag or PendingIntent.FLAG_IMMUTABLE else flag)

/**
 * The intent is limited to the app's own package, so the broadcast goes only to receivers in this
 * app.
 */
fun Context.newBroadcastPendingIntent(
	action: String,
	requestCode: Int = 0,
	flag: Int = PendingIntent.FLAG_UPDATE_CURRENT
) = newBroadcastPendingIntent(Intent(action).also { it.setPackage(this.packageName) }, requestCode, flag)

/**
 * Any failure, including a null result turned into an exception by !!, falls back to a state list
 * of plain black.
 */
fun Context.getStateListCompat(@ColorRes color: Int) = try {
	ContextCompat.getColorStateList(this, color)!!
} catch (e: Exception) {
	getColorCompat(android.R.color.black).stateList
}

fun Context.getStringArray(@ArrayRes arrayRes: Int): Array<String> = resources.getStringArray(arrayRes)

/**
 * Throws instead of returning null when ContextCompat cannot provide the service.
 */
fun <T : Any> Context.getSystemServiceCompat(serviceClass: KClass<T>) = ContextCompat.getSystemService(this, serviceClass.java)
	?: throw IllegalArgumentException("System service ${serviceClass.simpleName} could not be instantiated")

fun Context.showToast(@StringRes str: Int, length: Int = Toast.LENGTH_SHORT) =
	Toast.makeText(applicationContext, getString(str), length).show()

fun Context.showToast(text: String, length: Int = Toast.LENGTH_SHORT) =
	Toast.makeText(applicationContext, text, length).show()

/**
 * This is true only if every permission is granted, and an empty array gives true.
 */
fun Context.permissionsGranted(permissions: Array<String>) = permissions.all {
	ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
}

val Context.inflater: LayoutInflater
	get() = LayoutInflater.from(this)

fun Context.isLandscape() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * The mask keeps only the night bits of uiMode before they are compared.
 */
fun Context.isNight() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

val @receiver:ColorInt Int.stateList: ColorStateList
	get() = ColorStateList.valueOf(this)
