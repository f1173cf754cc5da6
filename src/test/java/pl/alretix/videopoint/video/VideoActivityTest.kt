package pl.alretix.videopoint.video

import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.db.insertRow
import pl.alretix.videopoint.settings.SettingsActivity
import pl.alretix.videopoint.video.Player.Companion.LOGIN
import pl.alretix.videopoint.video.Player.Companion.TROYA
import pl.alretix.videopoint.video.Player.Companion.idle
import pl.alretix.videopoint.video.Player.Companion.idleUntil
import pl.alretix.videopoint.video.Player.Companion.row
import pl.alretix.videopoint.views.dialog.CustomSpeedDialog
import pl.alretix.videopoint.views.dialog.OutlineDialog
import pl.alretix.videopoint.views.dialog.SleepDialog
import pl.alretix.videopoint.views.dialog.SpeedDialog
import stubs.api.ApiStandIn
import com.google.android.material.R as MaterialR

/**
 * The "pl" qualifier selects the Polish resources, which is why every expected label and message
 * below is in Polish.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = App::class, qualifiers = "pl")
class VideoActivityTest {
    /**
     * One helper per test instance, so every test starts from its own seeded data and player.
     */
    private val player = Player()

    /**
     * Runs after every test, including failed ones, so the player and whatever the helper set up
     * are released before the next test.
     */
    @After
    fun close() = player.close()

    /** Job 1: chapter list, a tap plays that chapter, resume from Room, state saved on close. */
    @Test
    fun playsTheTappedChapterResumesAndSavesOnClose() {
        // The Room bookmark reads index;position;speed;...: chapter index 0 at 120000 ms (2:00) at
        // speed 1.25.
        val dir = player.course(bookmark = "0;120000;1.25;progress;0.07")
        player.api()
        player.login()
        val controller = player.open(TROYA, dir)
        val activity = controller.get()
        val model = activity.viewModel
        // Loading is asynchronous; every check below needs the playlist and the restored position
        // in place first.
        idleUntil { !model.isLoading.value }

        // Resumed where Room says: chapter 1 at 2:00, speed 1.25, paused.
        assertEquals(0, model.currentIndex.value)
        // 120000 ms is the position stored in the seeded bookmark, so the restore reached
        // ExoPlayer and not just the model.
        assertEquals(120000L, model.exoPlayer.currentPosition)
        assertEquals(1.25f, model.exoPlayer.playbackParameters.speed)
        // Restoring a bookmark leaves playback paused; nothing started it yet.
        assertFalse(model.exoPlayer.playWhenReady)
        assertEquals("Rozdział 1", activity.findViewById<TextView>(R.id.playback_title).text)
        assertEquals("Kurs Kotlina", activity.findViewById<TextView>(R.id.playback_album).text)

        // The chapter list tab lists the three chapters.
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab 1 is the chapter list; tab 0 is the player itself, which a chapter tap returns to.
        tabs.selectTab(tabs.getTabAt(1))
        val list = activity.findViewById<RecyclerView>(R.id.lesson_recycler_view)
        assertEquals(View.VISIBLE, list.visibility)
        // row() is used for all three positions, so this also checks the list order matches the
        // chapter order.
        assertEquals(listOf("Rozdział 1", "Rozdział 2", "Rozdział 3"), (0..2).map { list.row(it).findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("5:00", list.row(1).findViewById<TextView>(R.id.duration).text.toString())

        // A tap on the third chapter switches to it and back to the player tab, and streams it:
        // the user's control has expired meanwhile, so Dart's reLogIn is asked for a new one first.
        ApiStandIn.users[LOGIN] = "fedcba9876543210fedcba9876543210"
        // Chapter 3 is not downloaded, so playing it needs a stream URL from the API, which is
        // what triggers the relogin.
        list.row(2).performClick()
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals(2, model.currentIndex.value)
        assertEquals("Rozdział 3", activity.findViewById<TextView>(R.id.playback_title).text)
        idleUntil { model.exoPlayer.isPlaying }
        assertEquals("https://static.example/chapters/kurs/03.mp4", model.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Exactly one relogin: the err_unlogged reply led to a single call to Dart.
        assertEquals(1, player.callsToDart(Consts.METHOD_RE_LOG_IN).size)

        // A tap on the first chapter plays it (downloaded) from its start.
        tabs.selectTab(tabs.getTabAt(1))
        // Row 0 is a downloaded chapter, so no API call is needed to play it.
        list.row(0).performClick()
        idleUntil { model.exoPlayer.isPlaying }
        assertEquals(0, model.currentIndex.value)

        // Pause, then skip forward 30 s from where it stopped.
        activity.findViewById<View>(R.id.playback_play_pause).performClick()
        // Waits on the model's flag, not ExoPlayer's, so the UI state has caught up before the
        // position is read.
        idleUntil { !model.isPlaying.value }
        // The position is captured only after pausing, so it is stable and the skip can be checked
        // as an exact +30000 ms.
        val stoppedAt = model.exoPlayer.currentPosition
        activity.findViewById<View>(R.id.playback_skip_forwards).performClick()
        idleUntil { model.exoPlayer.currentPosition == stoppedAt + 30000 }

        // A double tap on the video's left half skips back as far; a single tap shows the controls.
        val video = activity.findViewById<View>(R.id.video_player)
        // width/4 lies inside the left half; two taps 150 ms apart form a double tap there.
        tap(video, video.width / 4f, 2)
        // Back by the same 30 s lands exactly on stoppedAt, since playback is paused.
        idleUntil { model.exoPlayer.currentPosition == stoppedAt }
        // Hides the controls first so the single tap has something to change.
        model.hideControls()
        tap(video, video.width / 4f, 1)
        // A single tap can only be told apart once no second tap follows, so the clock is moved on
        // before the controls are checked.
        idle(Duration.ofMillis(400))
        assertFalse(model.controlsHidden.value)

        // MainActivity's destroy broadcast closes the player, which saves "index;position;speed;..."
        // to Room and "index:position" to the API, and tells Dart to reload the course.
        player.app.sendBroadcast(Intent(VideoActivity.ACTION_VIDEO_FINISH))
        idleUntil { activity.isFinishing }
        // Drives the activity through its remaining lifecycle, where the save on close happens.
        controller.pause().stop().destroy()
        var saved: String? = null
        // Polls until the stored bookmark differs from the seeded one and keeps it in saved, so
        // the assertions see the value that ended the wait.
        idleUntil { runBlocking { player.db.videoDao().getBookmarkForTroya(TROYA) }.also { saved = it } != "0;120000;1.25;progress;0.07" }
        // The message argument is saved itself, so a failure shows the actual string; speed 1.25
        // survives, and the index is 0 because chapter 1 was the last one played.
        assertTrue(saved!!, saved!!.startsWith("0;$stoppedAt;1.25;progress;"))
        // Dart receives the same bookmark string that Room holds.
        assertEquals(listOf(mapOf("troya" to TROYA, "bookmark" to saved)), player.callsToDart("reloadVideo"))
        // The server keeps only index:position, e.g. 0:<stoppedAt>, unlike the longer Room format.
        assertEquals("0:$stoppedAt", player.serverState())
    }

    /** Job 1's rule for "_fragment" troyas: each file of the folder is its own playlist row. */
    @Test
    fun fragmentRowPlaysItsOwnFile() {
        // The troya ends in _fragment, so each file in the folder is treated as its own playlist
        // row instead of a chapter of one course.
        val troya = "kurs_fragment"
        // Bookmark "0" carries only an index, with no position or speed.
        player.db.insertRow("videos", "id" to 2, "name" to "Fragment kursu", "troya" to troya, "bookmark" to "0")
        val dir = File(player.app.filesDir, "videos/$troya").apply { mkdirs() }
        val files = mapOf("Część A" to "a.mp4", "Część B" to "b.mp4", "Część C" to "c.mp4")
        files.forEach { (title, name) ->
            File(dir, name).writeBytes(Courses.alaw(60, 60))
            // Robolectric's MediaMetadataRetriever shadow returns only metadata registered for a
            // path, so each file gets a title and a 60000 ms duration here.
            ShadowMediaMetadataRetriever.addMetadata("$dir/$name", MediaMetadataRetriever.METADATA_KEY_TITLE, title)
            ShadowMediaMetadataRetriever.addMetadata("$dir/$name", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        }
        val activity = player.open(troya, dir).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        tabs.selectTab(tabs.getTabAt(1))
        val list = activity.findViewById<RecyclerView>(R.id.lesson_recycler_view)
        // The last row (rows follow the folder's listing) plays its own file.
        val title = list.row(2).findViewById<TextView>(R.id.title).text.toString()
        list.row(2).performClick()
        idleUntil { model.exoPlayer.isPlaying }

        assertEquals(2, model.currentIndex.value)
        // The played URI is the local file path, not a URL from the API.
        assertEquals("$dir/${files[title]}", model.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.path)
    }

    /** Job 2: a bookmark is added from the toolbar, listed, jumped to, taken back and deleted. */
    @Test
    fun bookmarkIsAddedListedJumpedToAndDeleted() {
        // Chapter 1 at 90000 ms, which is 1:30, the time the snackbar and the list must show.
        val activity = player.open(TROYA, player.course(bookmark = "0;90000;1.0;progress;0")).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }
        // Takes the first emission of the DAO's Flow on each call, so every poll reads the current
        // rows.
        val bookmarks = { runBlocking { player.db.playerBookmarkDao().getBookmarksForTroya(TROYA).first() } }

        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bookmark, 0)
        idleUntil { bookmarks().size == 1 }
        // The bookmark records the chapter's title, its index 0 and the paused position 90000.
        assertEquals(listOf(Triple("Rozdział 1", 0, 90000L)), bookmarks().map { Triple(it.trackTitle, it.trackIndex, it.playbackPosition) })
        idleUntil { activity.findViewById<TextView>(MaterialR.id.snackbar_text) != null }
        assertEquals("Dodano zakładkę w 1:30", activity.findViewById<TextView>(MaterialR.id.snackbar_text).text)

        // Listed on the bookmarks tab; a tap jumps back to it from elsewhere.
        activity.findViewById<View>(R.id.playback_skip_forwards).performClick()
        idleUntil { model.exoPlayer.currentPosition == 120000L }
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Tab 2 holds the bookmarks.
        tabs.selectTab(tabs.getTabAt(2))
        val list = activity.findViewById<RecyclerView>(R.id.bookmark_recycler_view)
        idleUntil { list.adapter!!.itemCount == 1 }
        assertEquals("1:30", list.row(0).findViewById<TextView>(R.id.position).text)
        list.row(0).performClick()
        assertEquals(0, tabs.selectedTabPosition)
        // A tap on the row also switches back to the player tab before seeking.
        idleUntil { model.exoPlayer.currentPosition == 90000L }

        // The snackbar's "return" takes a new bookmark back.
        idleUntil(Duration.ofSeconds(1)) { activity.findViewById<View>(MaterialR.id.snackbar_text) == null }
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bookmark, 0)
        idleUntil { bookmarks().size == 2 && activity.findViewById<View>(MaterialR.id.snackbar_action) != null }
        activity.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        // The snackbar action removes the bookmark just added, leaving only the first one, with id
        // 1.
        idleUntil { bookmarks().map { it.id } == listOf(1) }

        // The row's menu deletes the first one.
        tabs.selectTab(tabs.getTabAt(2))
        // The list reflects the take-back: one row again.
        idleUntil { list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<View>(R.id.overflow).performClick()
        // The row's overflow opens OutlineDialog; its view exists only once the fragment is
        // resumed.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(OutlineDialog.TAG)?.isResumed == true }
        (activity.supportFragmentManager.findFragmentByTag(OutlineDialog.TAG) as OutlineDialog)
            .requireDialog().findViewById<View>(R.id.action_delete).performClick()
        idleUntil { bookmarks().isEmpty() && list.adapter!!.itemCount == 0 }
        // With no rows left the empty-state info is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_bookmarks_info).visibility)
    }

    /** Job 3: preset and custom speeds; a 15 minute sleep timer and one to the end of the chapter. */
    @Test
    fun speedAndSleepTimerTakeEffect() {
        // With downloaded = 2 set, the end-of-chapter check later moves to chapter index 1 without
        // an API, since none is started in this test.
        val activity = player.open(TROYA, player.course(downloaded = 2)).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }
        val speedLabel = activity.findViewById<TextView>(R.id.playback_speed)

        speedLabel.performClick()
        val speedDialog = shownDialog<SpeedDialog>(activity, SpeedDialog.TAG)
        // Option 3 of the preset list is the 1.5x speed, per the assertion below.
        speedDialog.requireDialog().findViewById<View>(R.id.option_3).performClick()
        idleUntil { model.exoPlayer.playbackParameters.speed == 1.5f }
        assertEquals("1.5x", speedLabel.text)

        speedLabel.performClick()
        shownDialog<SpeedDialog>(activity, SpeedDialog.TAG).requireDialog().findViewById<View>(R.id.custom_speed).performClick()
        val customDialog = shownDialog<CustomSpeedDialog>(activity, CustomSpeedDialog.TAG)
        val slider = customDialog.requireDialog().findViewById<Slider>(R.id.slider)
        slider.value = 2.2f
        // Setting value from code is not a touch, so the dialog's stop-tracking handler, which
        // applies the speed, is invoked by hand.
        customDialog.onStopTrackingTouch(slider)
        idleUntil { model.exoPlayer.playbackParameters.speed == 2.2f }
        assertEquals("2.2x", speedLabel.text)
        // One set_speed event per chosen speed, in order; the return to the default below happens
        // after this check.
        assertEquals(listOf("1.5", "2.2"), FirebaseAnalytics.getInstance(activity).loggedEvents
            .filter { it.first == "set_speed" }.map { it.second!!.getString("value") })

        speedLabel.performClick()
        shownDialog<SpeedDialog>(activity, SpeedDialog.TAG).requireDialog().findViewById<View>(R.id.default_speed).performClick()
        // The default button restores 1x.
        idleUntil { model.exoPlayer.playbackParameters.speed == 1f }

        // 15 minutes of the 20 minute chapter: still playing just before, paused after.
        activity.findViewById<View>(R.id.playback_play_pause).performClick()
        idleUntil { model.exoPlayer.isPlaying }
        snooze(activity, R.id.sleep_15)
        val sleepText = activity.findViewById<TextView>(R.id.sleep_text)
        assertEquals("15:00", sleepText.text)
        // 14 one-minute steps bring the clock to 14:00, where playback must still be on.
        repeat(14) { idle(Duration.ofMinutes(1)) }
        assertTrue(model.exoPlayer.playWhenReady)
        // 61 more seconds make 15:01, just past the 15:00 timer.
        idle(Duration.ofSeconds(61))
        idleUntil { !model.isPlaying.value }
        assertFalse(model.exoPlayer.playWhenReady)
        // The countdown label is cleared once the timer fires.
        assertEquals("", sleepText.text)

        // To the end of the chapter: the next chapter is loaded and left paused.
        activity.findViewById<View>(R.id.playback_play_pause).performClick()
        // Playback restarts near 15:00 of the 20 minute chapter, so about 5 minutes remain.
        snooze(activity, R.id.sleep_end_chapter)
        assertEquals("1 rozdział", sleepText.text)
        // Five minutes reaches the chapter's end, which is when this timer fires.
        idle(Duration.ofMinutes(5))
        idleUntil { model.currentIndex.value == 1 && !model.isLoading.value }
        // The next chapter is loaded but not started.
        assertFalse(model.exoPlayer.playWhenReady)
        assertEquals("", sleepText.text)
    }

    /**
     * Opens the sleep sheet from the toolbar, picks the option and runs the work that the click
     * posts.
     */
    private fun snooze(activity: VideoActivity, option: Int) {
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_snooze, 0)
        shownDialog<SleepDialog>(activity, SleepDialog.TAG).requireDialog().findViewById<View>(option).performClick()
        idle(Duration.ZERO)
    }

    /** Job 4: the description sheet shows the course's title, author, details, cover and text. */
    @Test
    fun descriptionSheetShows() {
        // Starts the API, which serves the description body and the cover.
        player.api()
        val activity = player.open(TROYA, player.course()).get()
        idleUntil { !activity.viewModel.isLoading.value }

        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_description, 0)
        val sheet = shownDialog<VideoDescriptionDialog>(activity, VideoDescriptionDialog.TAG).requireDialog()
        // The sheet appears before its text arrives, so loading is awaited before reading it.
        idleUntil { !activity.viewModel.isLoadingDescription.value }

        assertEquals("Kurs Kotlina", sheet.findViewById<TextView>(R.id.title).text)
        assertEquals("Jan Nowak", sheet.findViewById<TextView>(R.id.author).text)
        assertEquals("3 rozdziały · 28 min", sheet.findViewById<TextView>(R.id.info).text)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.loader).visibility)
        // The body is rendered after loading, so its text is awaited separately.
        idleUntil { sheet.findViewById<TextView>(R.id.description).text.isNotEmpty() }
        assertEquals("Kurs dla początkujących.", sheet.findViewById<TextView>(R.id.description).text.toString().trim())
        // The cover is asked of CoverArtContentProvider, which fetches it with Glide.
        assertEquals("content://pl.alretix.videopoint/covers%3A326x466%3Akurs.jpg", activity.viewModel.coverUri.value.toString())
        assertTrue(FirebaseAnalytics.getInstance(activity).loggedEvents.any { it.first == "show_description" })
    }

    /** Job 6 (player): the API's "index:position" is offered, named in m:ss, and jumped to. */
    @Test
    fun serverBookmarkIsOfferedAndJumpedTo() {
        val dir = player.course(bookmark = "0;120000;1.0;progress;0")
        player.api()
        player.login()
        // Another device left the course in chapter 2 at 0:15.
        Functions.syncBookmark(player.app, "set", TROYA, "1:15000")
        val activity = player.open(TROYA, dir).get()
        val model = activity.viewModel

        // The offer is shown while loading, once the server state differs from the local one.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            "Oglądasz „Rozdział 1” (2:00). Na innym urządzeniu skończyłeś na „Rozdział 2” (0:15). Przejść tam?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(Duration.ZERO)
        // The index switches at once on the positive button; the seek follows when loading ends.
        assertEquals(1, model.currentIndex.value)
        assertEquals("Rozdział 2", activity.findViewById<TextView>(R.id.playback_title).text)
        idleUntil { !model.isLoading.value }
        assertEquals(15000L, model.exoPlayer.currentPosition)
        // As with a local resume, the jumped-to chapter is left paused.
        assertFalse(model.exoPlayer.playWhenReady)
    }

    /** Job 7: with offline mode on, a streamed chapter is not played; the alert leads to settings. */
    @Test
    fun offlineModeAlertsForAStreamedChapter() {
        // commit() writes at once, so the activity sees offline mode when it opens.
        player.prefs.edit().putBoolean("VDP_USE_OFFLINE_MODE", true).commit()
        val activity = player.open(TROYA, player.course()).get()
        val model = activity.viewModel
        idleUntil { !model.isLoading.value }

        // Skipping next reaches chapter 2, which is streamed, so with offline mode it must not
        // play.
        activity.findViewById<View>(R.id.playback_skip_next).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Tryb offline jest włączony. Odtwarzane są tylko pobrane rozdziały.", alert.findViewById<TextView>(android.R.id.message)!!.text)
        // STATE_IDLE shows nothing was prepared for the streamed chapter.
        assertEquals(androidx.media3.common.Player.STATE_IDLE, model.exoPlayer.playbackState)

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(Duration.ZERO)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // The default passed is true, so a missing extra fails this check as well.
        assertFalse(settings.getBooleanExtra(SettingsActivity.READER_SETTINGS, true))

        // Closed while idle, the player is released all the same.
        player.close()
        // close() releases ExoPlayer even though nothing is playing.
        assertTrue(model.exoPlayer.isReleased)
    }

    /** Job 7: leaving while playing goes to picture-in-picture, unless the setting is off. */
    @Test
    fun pictureInPictureOnLeaving() {
        // Without this feature Robolectric would not let the activity enter picture-in-picture.
        shadowOf(player.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val dir = player.course()
        val controller = player.open(TROYA, dir)
        val activity = controller.get()
        idleUntil { !activity.viewModel.isLoading.value }
        activity.findViewById<View>(R.id.playback_play_pause).performClick()
        idleUntil { activity.viewModel.exoPlayer.isPlaying }

        // userLeaving() delivers onUserLeaveHint, where the activity enters picture-in-picture
        // while playing.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // The system then reports the mode; the player is rebuilt showing only the video.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        idle(Duration.ZERO)
        val pip = controller.get()
        // A new activity instance shares the old view model, which is why playback keeps going.
        assertTrue(pip !== activity && pip.viewModel === activity.viewModel)
        assertTrue(pip.viewModel.isInPipMode.value)
        assertEquals(View.GONE, pip.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(View.GONE, pip.findViewById<View>(R.id.tab_layout).visibility)
        assertTrue(pip.viewModel.exoPlayer.isPlaying)
        controller.pause().stop().destroy()

        // The same course, opened again with the setting off.
        player.prefs.edit().putBoolean("VDP_USE_PICTURE_IN_PICTURE", false).commit()
        val second = player.open(TROYA, dir)
        idleUntil { !second.get().viewModel.isLoading.value }
        second.get().findViewById<View>(R.id.playback_play_pause).performClick()
        idleUntil { second.get().viewModel.exoPlayer.isPlaying }
        second.userLeaving()
        // Leaving while playing no longer enters picture-in-picture.
        assertFalse(second.get().isInPictureInPictureMode)
    }

    /** Job 7: the tutorial runs on the first start, target by target, and not again. */
    @Test
    fun tutorialRunsOnFirstStart() {
        // false marks the tutorial as not yet shown.
        player.prefs.edit().putBoolean("player_tutorial", false).commit()
        val activity = player.open(TROYA, player.course()).get()
        // The first target appears after a delay, so the clock is moved on before reading it.
        idle(Duration.ofMillis(600))

        val messages = mutableListOf<String>()
        // Each close_target click advances to the next of the four targets.
        repeat(4) {
            messages.add(activity.findViewById<TextView>(R.id.tutorial_message).text.toString())
            activity.findViewById<View>(R.id.close_target).performClick()
        }
        assertEquals(
            listOf(R.string.tutorial_player_welcome_info, R.string.tutorial_player_snooze_bookmark, R.string.tutorial_player_playback_speed, R.string.tutorial_player_download).map { activity.getString(it) },
            messages
        )
        // After the fourth close no target remains in the tree.
        assertEquals(null, activity.findViewById<View>(R.id.tutorial_message))
        // The flag is set, so the next start skips the tutorial.
        assertTrue(player.prefs.getBoolean("player_tutorial", false))
    }

    /** Job 1: openPlayer for another course while the player is open plays it from its own folder and Room row. */
    @Test
    fun newIntentForAnotherCourseTakesItsFolderAndRow() {
        val controller = player.open(TROYA, player.course())
        val model = controller.get().viewModel
        idleUntil { !model.isLoading.value }
        // Bookmark "1;60000;..." points to index 1, Klasy, at 60000 ms.
        player.db.insertRow("videos", "id" to 2, "name" to "Kurs Javy", "troya" to "java", "bookmark" to "1;60000;1.0;progress;0.5", "author" to "")
        val dir = Courses.folder(player.app, "java", listOf(Triple("a.", "Wstęp", "2:00"), Triple("b.", "Klasy", "4:00")))
        // b.mp4 is the chapter at index 1, the one the bookmark points to.
        Courses.encryptedChapter(player.app, File(dir, "b.mp4"), 240)

        // The extras name the new troya and folder; the open activity must switch to them.
        controller.newIntent(Intent(player.app, VideoActivity::class.java).putExtra("troya", "java").putExtra("path", dir.path))
        idleUntil { model.currentIndex.value == 1 && !model.isLoading.value }
        // The playlist is rebuilt from the new folder, not kept from the first course.
        assertEquals(listOf("Wstęp", "Klasy"), model.playlist.value.map { it.title })
        assertEquals("Klasy", controller.get().findViewById<TextView>(R.id.playback_title).text)
        assertEquals(60000L, model.exoPlayer.currentPosition)
    }

    /** Job 1: a chapter file that can't be played is loaded once more, then loading stops. */
    @Test
    fun unplayableChapterIsRetriedOnceThenLoadingStops() {
        val dir = player.course()
        // Zero bytes in place of chapter 1's video, so preparing it fails.
        File(dir, "rozdzial-1.mp4").writeBytes(ByteArray(4096))
        val model = player.open(TROYA, dir).get().viewModel
        var errors = 0
        model.exoPlayer.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) { errors++ }
        })
        // Two errors: the first load and the one retry.
        idleUntil { errors == 2 }
        // The player's own retries of a failed read take seconds of the (Robolectric) clock.
        repeat(200) { idle(Duration.ofMillis(50)); Thread.sleep(10) }
        // Still two after that wait, so no third attempt was made.
        assertEquals(2, errors)
        // Loading ends instead of waiting forever.
        assertFalse(model.isLoading.value)
    }

    /** Jobs 2 and 3: sheets the system rebuilds (rotation) without their caller close, instead of failing on a tap. */
    @Test
    fun sheetsRebuiltWithoutTheirCallerClose() {
        val controller = player.open(TROYA, player.course(bookmark = "0;90000;1.0;progress;0"))
        val activity = controller.get()
        idleUntil { !activity.viewModel.isLoading.value }
        // Adds a bookmark so the bookmark list has a row with an overflow menu.
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bookmark, 0)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        tabs.selectTab(tabs.getTabAt(2))
        val list = activity.findViewById<RecyclerView>(R.id.bookmark_recycler_view)
        idleUntil { list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<View>(R.id.overflow).performClick()
        // Five sheets are opened in turn, each waited on until resumed.
        shownDialog<OutlineDialog>(activity, OutlineDialog.TAG)
        activity.findViewById<TextView>(R.id.playback_speed).performClick()
        shownDialog<SpeedDialog>(activity, SpeedDialog.TAG).requireDialog().findViewById<View>(R.id.custom_speed).performClick()
        shownDialog<CustomSpeedDialog>(activity, CustomSpeedDialog.TAG)
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_snooze, 0)
        shownDialog<SleepDialog>(activity, SleepDialog.TAG).requireDialog().findViewById<View>(R.id.sleep_custom).performClick()
        // Referenced by its tag only, as a plain DialogFragment.
        val customSleepTag = "pl.alretix.videopoint.tag.CUSTOM_SLEEP_DIALOG"
        shownDialog<DialogFragment>(activity, customSleepTag)
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_snooze, 0)
        shownDialog<SleepDialog>(activity, SleepDialog.TAG)
        activity.findViewById<TextView>(R.id.playback_speed).performClick()
        shownDialog<SpeedDialog>(activity, SpeedDialog.TAG)
        val tags = listOf(OutlineDialog.TAG, CustomSpeedDialog.TAG, customSleepTag, SleepDialog.TAG, SpeedDialog.TAG)

        // Recreation rebuilds the fragments without the callbacks their caller set.
        controller.recreate()
        val rebuilt = controller.get()
        // Each of the five sheets removes itself after the rebuild.
        idleUntil { tags.all { rebuilt.supportFragmentManager.findFragmentByTag(it) == null } }
    }

    /** [count] quick taps at [x] on [view], as a finger gives them. */
    private fun tap(view: View, x: Float, count: Int) {
        var time = SystemClock.uptimeMillis()
        repeat(count) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, view.height / 2f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, view.height / 2f, 0))
            time += 150
        }
    }

    /**
     * Waits until the fragment under tag is resumed, so its dialog exists, then casts it; a wrong
     * type fails with ClassCastException.
     */
    private inline fun <reified T : DialogFragment> shownDialog(activity: VideoActivity, tag: String): T {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }
}
