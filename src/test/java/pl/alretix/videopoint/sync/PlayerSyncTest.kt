package pl.alretix.videopoint.sync

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.db.VideopointDatabase
import pl.alretix.videopoint.video.Player
import pl.alretix.videopoint.video.Player.Companion.TROYA
import pl.alretix.videopoint.video.Player.Companion.idleUntil

/**
 * The player's state on the API (jobs 1 and 6) for a logged-in user with `flutter.onlineSync` on,
 * with the player opened as [Player] opens it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "pl")
class PlayerSyncTest {
    private val player = Player()
    private var otherDevice: Player? = null

    @After
    fun close() {
        otherDevice?.close()
        player.close()
    }

    @Test
    fun stateSetOnCloseIsOfferedOnTheNextOpen() {
        player.prefs.edit().putBoolean("flutter.onlineSync", true).commit()
        player.api()
        player.login()
        val controller = player.open(TROYA, player.course())
        val model = controller.get().viewModel
        idleUntil { !model.isLoading.value }
        controller.get().findViewById<View>(R.id.playback_skip_forwards).performClick()
        idleUntil { model.exoPlayer.currentPosition == 30000L }
        // Back leaves the player: the state goes to the API (and to Room).
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        idleUntil { runBlocking { player.db.videoDao().getBookmarkForTroya(TROYA) }!!.startsWith("0;30000;") }

        // The next open, on another device of the user (a fresh database): the API's state is offered.
        val field = VideopointDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as VideopointDatabase).close()
        field.set(null, null)
        assertTrue(player.app.deleteDatabase("videopoint"))
        (player.app as App).onCreate()
        val other = Player().also { otherDevice = it }
        other.login()
        val again = other.open(TROYA, other.course()).get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "Na innym urządzeniu skończyłeś na „Rozdział 1” (0:30). Przejść tam?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !again.viewModel.isLoading.value && again.viewModel.exoPlayer.currentPosition == 30000L }
    }
}
