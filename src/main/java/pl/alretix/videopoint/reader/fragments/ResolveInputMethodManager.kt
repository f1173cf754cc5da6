/*
 * Returns the system InputMethodManager from the context that the reader layout's binding
 * provides.
 */
package pl.alretix.videopoint.reader.fragments

import android.view.inputmethod.InputMethodManager
import pl.alretix.videopoint.databinding.FragmentReaderBinding
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getSystemServiceCompat

internal fun resolveInputMethodManager(binding: FragmentReaderBinding): InputMethodManager =
    binding.getContext().getSystemServiceCompat(InputMethodManager::class)
