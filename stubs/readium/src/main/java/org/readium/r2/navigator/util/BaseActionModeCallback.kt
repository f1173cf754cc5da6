// Stand-in for the Readium Kotlin toolkit's org.readium.r2.navigator.util.BaseActionModeCallback
// (written from this project's call sites).
package org.readium.r2.navigator.util

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/** An [ActionMode.Callback] whose members do nothing unless overridden. */
abstract class BaseActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}
