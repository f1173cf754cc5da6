package pl.alretix.videopoint.reader

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import pl.alretix.videopoint.databinding.ActivityReaderBinding
import pl.alretix.videopoint.reader.fragments.BaseReaderFragment
import pl.alretix.videopoint.reader.utils.clearPadding
import pl.alretix.videopoint.reader.utils.showSystemUi

/**
 * The reader fragment draws edge to edge and handles the system bars itself. While a screen is
 * shown over it (outline, search, flashcards: the reader is hidden), the system bars are shown and
 * the container keeps that screen out from under them.
 */
internal class FullscreenReaderActivityDelegate(
    private val activity: AppCompatActivity,
    private val readerFragment: BaseReaderFragment,
    private val binding: ActivityReaderBinding
) : DefaultLifecycleObserver, FragmentManager.OnBackStackChangedListener {

    override fun onCreate(owner: LifecycleOwner) {
        activity.supportFragmentManager.addOnBackStackChangedListener(this)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            if (readerFragment.isHidden) {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                view.clearPadding()
            }
            insets
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        activity.supportFragmentManager.removeOnBackStackChangedListener(this)
    }

    override fun onBackStackChanged() {
        if (readerFragment.isHidden) {
            activity.showSystemUi()
        }
        ViewCompat.requestApplyInsets(binding.root)
    }
}
