/*
 * Hosts the reader screen for one publication. It picks an EPUB or PDF reader fragment from the
 * view model's init data and keeps it under a fixed tag, so a recreated activity reuses it.
 * Flashcard, outline and search screens are laid over that fragment. Events from the view model's
 * activityChannel open those screens or show error toasts. When volume keys are enabled in
 * Settings, they send page turns back on fragmentChannel. readerFragment must be set before any
 * overlay is shown, because each overlay hides it.
 */
package pl.alretix.videopoint.reader

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ActivityReaderBinding
import pl.alretix.videopoint.reader.flashcards.FlashcardFragment
import pl.alretix.videopoint.reader.fragments.BaseReaderFragment
import pl.alretix.videopoint.reader.fragments.EpubReaderFragment
import pl.alretix.videopoint.reader.fragments.PdfReaderFragment
import pl.alretix.videopoint.reader.outline.OutlineFragment
import pl.alretix.videopoint.reader.search.SearchFragment
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.showToast

class ReaderActivity : AppCompatActivity(), Settings.Callback {

    /**
     * These tags let findFragmentByTag recover fragments after recreation; onCreate uses
     * READER_FRAGMENT_TAG to tell a restored reader from a missing one.
     */
    companion object {
        const val READER_FRAGMENT_TAG = "reader"
        const val FLASHCARD_FRAGMENT_TAG = "flashcard"
        const val OUTLINE_FRAGMENT_TAG = "outline"
        const val SEARCH_FRAGMENT_TAG = "search"
    }

    /**
     * Built on first access; the factory reads troya and path from the launching intent, so a
     * launch without those extras throws before the view model exists.
     */
    private val viewModel: ReaderViewModel by viewModels {
        val app = application as App
        val arguments = ReaderActivityContract.parseIntent(this)
        ReaderViewModel.Factory(app, arguments)
    }

    /**
     * Lazy, so it is created only once first used; the activity serves as both context and
     * orientation callback, and finish releases it.
     */
    private val settings: Settings by lazy { Settings(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A publication with an empty reading order, as EmptyReaderInitData gives, cannot be
        // shown, so the activity finishes.
        if (viewModel.publication.readingOrder.isEmpty()) {
            finish()
        }
        super.onCreate(savedInstanceState)

        // Keeps the display on while reading.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // On API 28 and later, lets content extend into a short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Applies the saved orientation before the layout is inflated.
        onScreenOrientation(settings.screenOrientationActivityInfo)

        val binding = ActivityReaderBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Reuse the restored reader fragment, otherwise create one for the publication
        val fragment = supportFragmentManager.findFragmentByTag(READER_FRAGMENT_TAG) as BaseReaderFragment?
            ?: createReaderFragment(viewModel.readerInitData)

        // Null only when no reader fragment could be created; readerFragment then stays unset and
        // no fullscreen delegate is registered.
        if (fragment != null) {
            readerFragment = fragment
            // Registered as a lifecycle observer, so it receives this activity's lifecycle
            // callbacks.
            FullscreenReaderActivityDelegate(this, fragment, binding).also {
                lifecycle.addObserver(it)
            }
        }

        // Routes view model requests (flashcards, outline, search, failures) to
        // handleReaderFragmentEvent.
        viewModel.activityChannel.receive(this) { event -> handleReaderFragmentEvent(event) }
    }

    private lateinit var readerFragment: BaseReaderFragment

    /**
     * With volume keys enabled, volume down turns forward and volume up turns backward. The event
     * is sent on ACTION_DOWN only, but both down and up are consumed, so the system volume does
     * not change.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (settings.volumeKeys) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (event.action == KeyEvent.ACTION_DOWN) viewModel.fragmentChannel.send(ReaderViewModel.FragmentEvent.GoForward)
                    true
                }
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    if (event.action == KeyEvent.ACTION_DOWN) viewModel.fragmentChannel.send(ReaderViewModel.FragmentEvent.GoBackward)
                    true
                }
                else -> {
                    super.dispatchKeyEvent(event)
                }
            }
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * Sets the launching intent as RESULT_OK data, so ReaderActivityContract.parseResult hands the
     * caller back the same troya and path.
     */
    override fun finish() {
        settings.release()
        setResult(RESULT_OK, intent)
        super.finish()
    }

    // Reader Fragment

    private fun createReaderFragment(readerData: ReaderInitData): BaseReaderFragment? {
        // EmptyReaderInitData yields no fragment, so nothing is committed.
        val fragment: BaseReaderFragment? = when (readerData) {
            is EpubReaderInitData -> { EpubReaderFragment() }
            is PdfReaderInitData -> { PdfReaderFragment() }
            is EmptyReaderInitData -> null
        }
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.activity_container, it, READER_FRAGMENT_TAG)
            // commitNow runs the transaction at once, so the tag lookup below can already find the
            // new fragment.
            transaction.commitNow()
        }
        // Returns null when no fragment was created.
        return supportFragmentManager.findFragmentByTag(READER_FRAGMENT_TAG) as BaseReaderFragment?
    }

    private fun handleReaderFragmentEvent(event: ReaderViewModel.Event) {
        when (event) {
            is ReaderViewModel.Event.OpenFlashcardRequested -> {
                showFlashcardFragment()
            }
            is ReaderViewModel.Event.OpenOutlineRequested -> {
                showOutlineFragment(event.href)
            }
            is ReaderViewModel.Event.OpenSearchRequested -> {
                showSearchFragment(event.query)
            }
            is ReaderViewModel.Event.Failure -> {
                showToast(event.error.getUserMessage(this))
            }
            // Sent to the search screen only, on the view model's searchChannel.
            is ReaderViewModel.Event.StartNewSearch -> {}
        }
    }

    /**
     * The flashcard screen is added over the reader, which is hidden rather than removed; the back
     * stack entry makes Back drop the overlay and show the reader again.
     */
    private fun showFlashcardFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val flashcardFragment = FlashcardFragment()
        transaction.add(R.id.activity_container, flashcardFragment, FLASHCARD_FRAGMENT_TAG)
        // As the primary navigation fragment, Back first pops its own stack (card list, study).
        transaction.setPrimaryNavigationFragment(flashcardFragment)
        transaction.hide(readerFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Same overlay pattern as flashcards; href is passed on to the outline screen.
     */
    private fun showOutlineFragment(href: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.activity_container, OutlineFragment.newInstance(href), OUTLINE_FRAGMENT_TAG)
        transaction.hide(readerFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Same overlay pattern; query may be null.
     */
    private fun showSearchFragment(query: String?) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.activity_container, SearchFragment.newInstance(query), SEARCH_FRAGMENT_TAG)
        transaction.hide(readerFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // Settings

    override fun onScreenOrientation(screenOrientation: Int) {
        // Receives an ActivityInfo orientation constant, here from onCreate with the saved
        // setting.
        requestedOrientation = screenOrientation
    }

    // Bindings

    private lateinit var binding: ActivityReaderBinding


}
