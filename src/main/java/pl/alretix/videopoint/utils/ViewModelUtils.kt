/*
 * Gives any AndroidViewModel its Application as a plain property.
 */
package pl.alretix.videopoint.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel

val AndroidViewModel.application: Application
    get() = getApplication()
