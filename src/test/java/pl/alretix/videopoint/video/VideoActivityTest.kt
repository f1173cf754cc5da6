package pl.alretix.videopoint.video

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.alretix.videopoint.App
import pl.alretix.videopoint.R
import pl.alretix.videopoint.video.Player.Companion.TROYA
import pl.alretix.videopoint.video.Player.Companion.idleUntil
import pl.alretix.videopoint.video.Player.Companion.row

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class VideoActivityTest {
    private val player = Player()

    @After
    fun close() = player.close()

    /** Job 1: chapter list, a tap plays that chapter, resume from Room, state saved on close. */
    @Test
    fun playsTheTappedChapterResumesAndSavesOnClose() {
        val dir = player.course(bookmark = "0;120000;1.25;progress;0.07")
        val controller = player.open(TROYA, dir)
        val activity = controller.get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }

        // Resumed where Room says: chapter 1 at 2:00, speed 1.25, paused.
        assertEquals(0, model.currentIndex.value)
        assertEquals(120000L, model.exoPlayer.currentPosition)
        assertEquals(1.25f, model.exoPlayer.playbackParameters.speed)
        assertFalse(model.exoPlayer.playWhenReady)
        assertEquals("Rozdział 1", activity.findViewById<TextView>(R.id.playback_title).text)
        assertEquals("Kurs Kotlina", activity.findViewById<TextView>(R.id.playback_album).text)

        // The chapter list tab lists the three chapters.
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        tabs.selectTab(tabs.getTabAt(1))
        val list = activity.findViewById<RecyclerView>(R.id.lesson_recycler_view)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(listOf("Rozdział 1", "Rozdział 2", "Rozdział 3"), (0..2).map { list.row(it).findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("5:00", list.row(1).findViewById<TextView>(R.id.duration).text.toString())

        // A tap on the third chapter switches to it (streamed) and back to the player tab.
        list.row(2).performClick()
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(2, model.currentIndex.value)
        assertEquals("Rozdział 3", activity.findViewById<TextView>(R.id.playback_title).text)

        // A tap on the first chapter plays it (downloaded) from its start.
        tabs.selectTab(tabs.getTabAt(1))
        list.row(0).performClick()
        idleUntil { model.exoPlayer.isPlaying }
        assertEquals(0, model.currentIndex.value)

        // Pause, then skip forward 30 s from where it stopped.
        activity.findViewById<View>(R.id.playback_play_pause).performClick()
        idleUntil { !model.isPlaying.value }
        val stoppedAt = model.exoPlayer.currentPosition
        activity.findViewById<View>(R.id.playback_skip_forwards).performClick()
        idleUntil { model.exoPlayer.currentPosition == stoppedAt + 30000 }

        // MainActivity's destroy broadcast closes the player, which saves "index;position;speed;..."
        // to Room and tells Dart to reload the course.
        player.app.sendBroadcast(Intent(VideoActivity.ACTION_VIDEO_FINISH))
        idleUntil { activity.isFinishing }
        controller.pause().stop().destroy()
        var saved: String? = null
        idleUntil { runBlocking { player.db.videoDao().getBookmarkForTroya(TROYA) }.also { saved = it } != "0;120000;1.25;progress;0.07" }
        assertTrue(saved!!, saved!!.startsWith("0;${stoppedAt + 30000};1.25;progress;"))
        assertEquals(listOf(mapOf("troya" to TROYA, "bookmark" to saved)), player.reloadVideoCalls)
    }
}
