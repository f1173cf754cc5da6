/*
 * Returns the hosting activity's view-model store, so view models resolved through it are scoped
 * to the activity.
 */
package pl.alretix.videopoint.reader.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore =
        fragment.requireActivity().viewModelStore
}
