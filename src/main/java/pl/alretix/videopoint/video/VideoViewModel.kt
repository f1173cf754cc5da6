/*
 * Runs playback of one title's lessons with ExoPlayer and publishes the player state to the UI as
 * StateFlows and one-off events. On creation it loads the title's database row. It builds the
 * playlist from the folder's JSON file, or from the mp4 files' metadata for fragments. It then
 * restores the saved index, position and speed and fetches a description. Downloaded lessons play
 * from local files, and other lessons are resolved to a stream through resolveUrl.
 * PlayerEventListener feeds player changes back into the flows and drives track advance and the
 * sleep modes. onCleared saves the state to the database, syncs it and sends the video back
 * through Functions.reloadVideo.
 */
package pl.alretix.videopoint.video

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.SpannedString
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener
import pl.alretix.videopoint.App
import pl.alretix.videopoint.Consts
import pl.alretix.videopoint.Functions
import pl.alretix.videopoint.R
import pl.alretix.videopoint.Singleton
import pl.alretix.videopoint.db.entities.PlayerBookmark
import pl.alretix.videopoint.db.entities.Video
import pl.alretix.videopoint.db.repositories.PlayerBookmarkRepository
import pl.alretix.videopoint.db.repositories.VideoRepository
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.CoverArtContentProvider
import pl.alretix.videopoint.utils.EncryptedFileDataSource
import pl.alretix.videopoint.utils.EventChannel
import pl.alretix.videopoint.utils.SingleLiveEvent
import pl.alretix.videopoint.utils.dsToMs
import pl.alretix.videopoint.utils.getPlural
import pl.alretix.videopoint.utils.msToDs
import pl.alretix.videopoint.utils.newActivityPendingIntent

/**
 * Owns a single ExoPlayer and MediaSession for its whole lifetime, while troya and path can be
 * swapped by onNewIntent. It observes the process lifecycle so it can pause when the app goes to
 * the background. It is also the Settings callback for the track-duration preference.
 */
class VideoViewModel(
	application: Application,
	var troya: String,
	var path: String,
	private val videoRepository: VideoRepository,
	private val playerBookmarkRepository: PlayerBookmarkRepository
) : AndroidViewModel(application),
	DefaultLifecycleObserver, Settings.Callback {
	val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(application) }
	/**
	 * Settings receives this view model as its callback. It is created during construction,
	 * because the _trackDuration initializer below reads it.
	 */
	val settings: Settings by lazy { Settings(application, this) }
	val singleton: Singleton by lazy { Singleton.getInstance() }
	/**
	 * Carries one-off events to the activity; insertBookmark sends BookmarkAdded through it.
	 */
	val activityChannel = EventChannel<Event>(Channel(Channel.BUFFERED), viewModelScope)
	/**
	 * Replaced together with path in onNewIntent. The playlist scan and every local lesson path
	 * are built from it.
	 */
	private var _dir = File(path)
	val dir: File
		get() = _dir
	/**
	 * Start position in ms taken from the saved bookmark. It stays -1 when there is no bookmark
	 * and becomes 0 when that field does not parse as a number.
	 */
	private var _dbStateTime = -1L
	val dbStateTime: Long
		get() = _dbStateTime
	/**
	 * Set only after a description was parsed, so reloadDesc keeps retrying until one succeeds.
	 */
	private var descriptionDownloaded = false
	/**
	 * Lets a network playback error post offlineError once. nextTrack and previousTrack re-arm it.
	 */
	private var showOfflineAlert = true
	/**
	 * Seconds left on the sleep timer. It survives a pause, so the timer can be restarted from
	 * this value when playback resumes.
	 */
	private var sleepTimeRemaining = 0L
	/**
	 * Lesson transitions left before pausing. The sleep getter shows only positive counts, so zero
	 * or below means the chapter mode is off.
	 */
	private var chaptersToSleep = 0
	private var sleepTimer: CountDownTimer? = null
	private val hideControlsHandler = Handler(Looper.getMainLooper())
	private val bufferHandler = Handler(Looper.getMainLooper())
	/**
	 * When true, the next STATE_READY or automatic transition pauses the player. preparePlayer
	 * sets it so a restored title opens paused, and the sleep modes set it to stop after loading.
	 */
	private var pauseAfterLoading = false
	/**
	 * Limits onPlayerError to one reload; STATE_READY clears it.
	 */
	private var retriedAfterError = false
	/**
	 * Job of the current position poller, kept so a new start can cancel the old one.
	 */
	private var pollJob: Job? = null
	/**
	 * Passed to the player with audio focus handling switched on.
	 */
	internal val audioAttributes: AudioAttributes = AudioAttributes.Builder()
		.setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
		.setUsage(C.USAGE_MEDIA)
		.build()
	/**
	 * The first read happens in the mediaSession initializer during construction. playerListener
	 * is declared earlier, so it is already set when it is added here.
	 */
	val exoPlayer: ExoPlayer by lazy {
		ExoPlayer.Builder(application).build().apply {
			setAudioAttributes(audioAttributes, true)
			addListener(playerListener)
		}
	}
	internal val playerListener: Player.Listener = PlayerEventListener()
	private val mediaSources = ConcatenatingMediaSource()
	/**
	 * Reposts itself every 100 ms from init until onCleared removes it. Each run publishes the
	 * buffered position converted with msToDs.
	 */
	private val bufferTask = object : Runnable {
		override fun run() {
			_bufferDs.value = exoPlayer.bufferedPosition.msToDs()
			bufferHandler.postDelayed(this, 100)
		}
	}
	/**
	 * Uses the package name as the session id. When the package manager returns a launch intent,
	 * tapping the session opens that activity.
	 */
	private val mediaSession: MediaSession = MediaSession.Builder(application.applicationContext, exoPlayer).apply {
		setId(application.packageName)
		application.packageManager?.getLaunchIntentForPackage(application.packageName)?.let {
			it.setPackage(application.packageName)
			setSessionActivity(
				application.applicationContext.newActivityPendingIntent(
					it
				)
			)
		}
	}.build()
	/**
	 * Built from the value troya has when this is first read.
	 */
	val bookmarks: Flow<List<PlayerBookmark>> by lazy { playerBookmarkRepository.bookmarksForTroya(troya) }

	private val _video = MutableStateFlow<Video?>(null)
	val video: StateFlow<Video?>
		get() = _video

	private val _trackTitle = MutableStateFlow("")
	val trackTitle: StateFlow<String>
		get() = _trackTitle

	private val _details = MutableStateFlow("")
	val details: StateFlow<String>
		get() = _details

	internal val _currentIndex = MutableStateFlow(0)
	val currentIndex: StateFlow<Int>
		get() = _currentIndex

	private val _showingLessonList = MutableStateFlow(true)
	val showingLessonList: StateFlow<Boolean>
		get() = _showingLessonList

	private val _isPlaying = MutableStateFlow(false)
	val isPlaying: StateFlow<Boolean>
		get() = _isPlaying

	private val _isLoading = MutableStateFlow(true)
	val isLoading: StateFlow<Boolean>
		get() = _isLoading

	/**
	 * Titles whose troya ends in "_fragment" differ in three ways. They play unencrypted, they use
	 * the video name as the track title, and they take their playlist from the file metadata.
	 */
	private val _isFragment = MutableStateFlow(troya.endsWith("_fragment"))
	val isFragment: StateFlow<Boolean>
		get() = _isFragment

	private val _descriptionText = MutableStateFlow<Spanned?>(null)
	val descriptionText: StateFlow<Spanned?>
		get() = _descriptionText

	private val _isLoadingDescription = MutableStateFlow(true)
	val isLoadingDescription: StateFlow<Boolean>
		get() = _isLoadingDescription

	private val _coverUri = MutableStateFlow<Uri?>(null)
	val coverUri: StateFlow<Uri?>
		get() = _coverUri

	private val _playlist = MutableStateFlow<List<VideoPlaylistItem>>(emptyList())
	val playlist: StateFlow<List<VideoPlaylistItem>>
		get() = _playlist

	internal val _positionDs = MutableStateFlow(0L)
	val positionDs: StateFlow<Long>
		get() = _positionDs

	/**
	 * Sum of the durations of lessons before the current one, recomputed on STATE_READY. saveState
	 * adds the current position to it to get album progress.
	 */
	private val _trackDurationSum = MutableStateFlow(0L)
	val trackDurationSum: StateFlow<Long>
		get() = _trackDurationSum

	private val _durationDs = MutableStateFlow(0L)
	val durationDs: StateFlow<Long>
		get() = _durationDs

	/**
	 * Total of all playlist durations, set by preparePlaylist.
	 */
	private val _albumDuration = MutableStateFlow(0L)
	val albumDuration: StateFlow<Long>
		get() = _albumDuration

	/**
	 * Reading settings here forces Settings to be created while the view model is being built.
	 */
	private val _trackDuration = MutableStateFlow(settings.trackDuration)
	val useTrackDuration: StateFlow<Boolean>
		get() = _trackDuration

	/**
	 * Settings callback; keeps useTrackDuration in step with the stored preference.
	 */
	override fun onTrackDuration(trackDuration: Boolean) {
		_trackDuration.value = trackDuration
	}

	private val _bufferDs = MutableStateFlow(0L)
	val buffer: StateFlow<Long>
		get() = _bufferDs

	private val _sleepText = MutableStateFlow("")
	val sleepText: StateFlow<String>
		get() = _sleepText

	private val _controlsHidden = MutableStateFlow(false)
	val controlsHidden: StateFlow<Boolean>
		get() = _controlsHidden

	private val _speed = MutableStateFlow(1f)
	val speed: StateFlow<Float>
		get() = _speed

	/**
	 * Receives the result of the "get" bookmark sync started in preparePlayer.
	 */
	val onlineState = SingleLiveEvent<String>()

	/**
	 * Posted when resolving a stream fails, or once per arming on a network playback error.
	 */
	val offlineError = SingleLiveEvent<Boolean>()

	/**
	 * Posted when a lesson is not downloaded and offline mode is on.
	 */
	val offlineModeActive = SingleLiveEvent<Boolean>()

	private val _isInPipMode = MutableStateFlow(false)
	val isInPipMode: StateFlow<Boolean>
		get() = _isInPipMode

	/**
	 * Buffer polling starts at once. The player is prepared only after the row has loaded, so
	 * preparePlayer can see the saved bookmark.
	 */
	init {
		bufferHandler.postDelayed(bufferTask, 100)
		viewModelScope.launch {
			_video.value = videoRepository.getVideoForTroya(troya)
			preparePlayer()
		}
		// Observing the process lifecycle means onPause fires when the whole app goes to the
		// background, not for each activity.
		ProcessLifecycleOwner.get().lifecycle.addObserver(this)
	}

	/**
	 * The flow emits currentPosition every 500 ms, and conflate drops values the collector has not
	 * yet taken. The loop ends only when the job is cancelled, either by the next start or when
	 * viewModelScope is cleared.
	 */
	private fun startPollingPosition() {
		val pollFlow = flow {
			while (true) {
				emit(exoPlayer.currentPosition)
				delay(POS_POLL_INTERVAL)
			}
		}.conflate()
		// One poller at a time: each start replaces the one before.
		pollJob?.cancel()
		pollJob = viewModelScope.launch {
			pollFlow.collect {
				_positionDs.value = it.msToDs()
			}
		}
	}

	fun showLessonList(isLessonList: Boolean) {
		_showingLessonList.value = isLessonList
	}

	/**
	 * Example: bookmark "3;125000;1.5;progress;0.4" sets speed 1.5 and _dbStateTime 125000, then
	 * loads index 3 at 125000 ms without playing. An empty or "0" bookmark loads index 0 from the
	 * start. Either way pauseAfterLoading makes the first ready state pause.
	 */
	private fun preparePlayer() {
		pauseAfterLoading = true
		preparePlaylist()

		// Stored bookmark format: "index;positionMs;speed;..."
		video.value?.bookmark?.let { if (it.isNotEmpty() && it != "0") it else null }?.let {
			it.split(";").toTypedArray().let { state ->
				val speed = state[2].toFloatOrNull() ?: 1f
				_dbStateTime = state[1].toLongOrNull() ?: 0
				exoPlayer.setPlaybackSpeed(speed)
				_speed.value = speed
				checkFileAndPrepare((state[0].toIntOrNull() ?: 0), false, state[1].toLongOrNull() ?: 0)
			}
		} ?: checkFileAndPrepare(0, false, 0)

		downloadDescription()
		Functions.syncBookmark(
			getApplication<Application>().applicationContext, "get", troya, null
		) {
			onlineState.postValue(it)
		}
	}

	/**
	 * Without the JSON file and for a non-fragment title, the playlist stays empty and the album
	 * duration is 0.
	 */
	private fun preparePlaylist() {
		val playlist = mutableListOf<VideoPlaylistItem>()
		val files = dir.listFiles { _, name -> name.lowercase(Locale.ROOT).endsWith("mp4") }
		val fileNames = files?.map { it.name } ?: mutableListOf<String>()
		val fileJson = File("${dir.absolutePath}/${dir.name}.json")
		// The JSON file carries the folder's name. Each entry becomes item i with its title and
		// its "time" converted to ms, and its file name is seolink with "mp4" appended. The last
		// argument is 100 when the folder holds a file of that name, else 0. An entry that throws
		// is skipped.
		if (fileJson.exists()) {
			val jsonArray = Functions.contentJSONFileToJSONArray(fileJson)
			if (jsonArray != null) for (i in 0 until jsonArray.length()) {
				try {
					val json = jsonArray.getJSONObject(i)
					val fileName = json.optString("seolink") + "mp4"
					playlist.add(
						VideoPlaylistItem(
							i,
							json.optString("title"),
							Functions.timeToMilliseconds(json.optString("time")),
							fileName,
							"",
							if (fileNames.contains(fileName)) 100 else 0
						)
					)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		} else if (troya.endsWith("_fragment")) {
			val metaInfo = MediaMetadataRetriever()
			fileNames.forEach { file ->
				if (file.endsWith("mp4")) {
					metaInfo.setDataSource("$dir/$file")
					val title = metaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
					val duration = metaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
					playlist.add(
						VideoPlaylistItem(
							playlist.size,
							title ?: file,
							duration!!.toLong(),
							file,
							"",
							100
						)
					)
				}
			}
			metaInfo.release()
		}
		_playlist.value = playlist
		_albumDuration.value = playlist.sumOf { it.duration }
		// Example: 5,400,000 ms gives toHours 1 and toMinutes 90 − 60 = 30 for the hour format. At
		// or below Consts.ONE_HOUR only the total minutes are shown.
		_details.value = if (_albumDuration.value > Consts.ONE_HOUR) {
			getApplication<Application>().applicationContext.getString(
				R.string.middle_dot_separated, getApplication<Application>().applicationContext.getPlural(R.plurals.chapter_count, playlist.size), getApplication<Application>().applicationContext.getString(R.string.duration_format_hours, TimeUnit.MILLISECONDS.toHours(_albumDuration.value), TimeUnit.MILLISECONDS.toMinutes(_albumDuration.value) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(_albumDuration.value)))
			)
		} else {
			getApplication<Application>().applicationContext.getString(
				R.string.middle_dot_separated, getApplication<Application>().getPlural(R.plurals.chapter_count, playlist.size), getApplication<Application>().applicationContext.getString(R.string.duration_format_minutes, TimeUnit.MILLISECONDS.toMinutes(_albumDuration.value))
			)
		}

	}

	/**
	 * A non-preload call resets loading, index and title and clears mediaSources first. index must
	 * be valid in _playlist, which is indexed directly. Downloaded lessons play from the folder;
	 * other lessons are resolved online unless offline mode is on.
	 */
	fun checkFileAndPrepare(index: Int, shouldPlay: Boolean, startPosition: Long, preload: Boolean = false) {
		if (!preload) {
			_isLoading.value = true
			_currentIndex.value = index
			_trackTitle.value = if (troya.endsWith("_fragment")) _video.value!!.name!! else _playlist.value[index].title
			mediaSources.clear()
		}
		if (_playlist.value[index].isDownloaded) {
			if (preload) mediaSources.addMediaSource(
				ProgressiveMediaSource.Factory(DefaultDataSource.Factory(getApplication<Application>()))
					.createMediaSource(MediaItem.fromUri("${_dir.absolutePath}/${_playlist.value[index].fileName}"))
			)
			else playVideo("${_dir.absolutePath}/${_playlist.value[index].fileName}", shouldPlay, startPosition, !troya.endsWith("_fragment"))
		} else if (!settings.offlineMode) {
			// resolveUrl runs on the IO dispatcher. A failure is reported to the UI only for a
			// load the user is waiting on, not for a preload.
			viewModelScope.launch {
				runCatching {
					withContext(Dispatchers.IO) {
						resolveUrl(this@VideoViewModel, index)
					}
				}.onFailure {
					if (!preload) {
						_isLoading.value = false
						offlineError.postValue(true)
					}
				}.getOrNull()?.let {
					// A sign-in error asks the Flutter side to log in again and retries with the
					// same arguments and the new control. Errors, an invalid control and missing
					// handlers end the attempt silently.
					if (it == "err_unlogged") {
						singleton.methodChannel?.invokeMethod("reLogIn", singleton.credentialsArgs, object : MethodChannel.Result {
							override fun success(result: Any?) {
								ControlResultHandler(this@VideoViewModel, index, shouldPlay, startPosition, preload).success(result)
							}

							override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
							}

							override fun notImplemented() {
							}
						})
					} else {
						if (preload) {
							if (_currentIndex.value + 1 < playlist.value.size && !exoPlayer.hasNextMediaItem()) {
								checkFileAndPrepare(_currentIndex.value + 1, false, 0, true)
							}
						} else {
							// The resolved string is played as an unencrypted media URI.
							playVideo(it, shouldPlay, startPosition, false)
						}
					}
				}
			}
		} else {
			// A lesson that is not downloaded while offline mode is on stops the player and
			// signals the UI.
			exoPlayer.stop()
			offlineModeActive.postValue(true)
		}
	}


	/**
	 * Example: index 2, position 30000 ms, speed 1.0, 600000 ms before it in a 1800000 ms album
	 * gives "2;30000;1.0;progress;0.35". viewModelScope is already cancelled when onCleared calls
	 * this, so the write runs in GlobalScope.
	 */
	private fun saveState() {
		turnSleepOff()
		val indexState = currentIndex.value
		if (indexState > -1) {
			// Format: "index;positionMs;speed;progress;albumProgress"
			val stateString = "$indexState;${exoPlayer.currentPosition};${exoPlayer.playbackParameters.speed};progress;${(_trackDurationSum.value.toDouble() + exoPlayer.currentPosition) / _albumDuration.value}"
			GlobalScope.launch {
				videoRepository.saveBookmark(
					troya, stateString
				)
			}
			// The video is sent to Dart on close (reloadVideo), with the state just saved.
			_video.value = _video.value?.copy(bookmark = stateString)
			// The sync sends only "index:positionMs", not speed or progress.
			Functions.syncBookmark(
				getApplication<Application>().applicationContext, "set", troya, "$indexState:${exoPlayer.currentPosition}"
			) {}
		}
	}


	fun invertPlaying() {
		if (exoPlayer.isPlaying) {
			pauseVideo()
		} else {
			playVideo()
		}
	}

	/**
	 * Does nothing when no index is selected. Once playing, the controls hide after 3 s.
	 */
	private fun playVideo() {
		if (currentIndex.value != Consts.NONE) {
			exoPlayer.play()
			hideControlsHandler.postDelayed(hideControlsTask, 3000)
		}
	}

	/**
	 * Cancels a pending hide so the controls stay visible while paused.
	 */
	private fun pauseVideo() {
		if (currentIndex.value != Consts.NONE) {
			exoPlayer.pause()
			hideControlsHandler.removeCallbacks(hideControlsTask)
		}
	}

	/**
	 * Example: with chaptersToSleep at 1, pauseAfterLoading is set and the count drops to 0, so
	 * the next ready state pauses. If the player already holds a next item, it seeks there;
	 * otherwise the next index is loaded and played. At the last lesson nothing is loaded.
	 */
	fun nextTrack() {
		if (chaptersToSleep == 1) pauseAfterLoading = true
		updateSleepChapters(--chaptersToSleep)
		if (exoPlayer.hasNextMediaItem()) {
			_isLoading.value = true
			_currentIndex.value = _currentIndex.value + 1
			_trackTitle.value = if (troya.endsWith("_fragment")) _video.value!!.name!! else _playlist.value[_currentIndex.value].title
			exoPlayer.seekToNextMediaItem()
			if (_currentIndex.value + 1 < _playlist.value.size) checkFileAndPrepare(
				_currentIndex.value + 1,
				false,
				0,
				true
			)
		} else if (_currentIndex.value < _playlist.value.size - 1) {
			showOfflineAlert = true
			checkFileAndPrepare(currentIndex.value + 1, true, 0)
		}
	}

	/**
	 * On the first lesson it restarts that lesson from 0.
	 */
	fun previousTrack() {
		if (currentIndex.value > 0) {
			showOfflineAlert = true
			checkFileAndPrepare(currentIndex.value - 1, true, 0)
		} else {
			checkFileAndPrepare(0, true, 0)
		}
	}


	/**
	 * The countdown runs only while playing and updates the remaining seconds and text once a
	 * second. When paused, the seconds are stored and onIsPlayingChanged starts the timer via
	 * resumeSleepTimer. When it finishes mid-load, the pause is deferred to the next ready state.
	 */
	fun setSleepTimer(seconds: Long) {
		val params = Bundle()
		params.putString("book_troya_format", troya + "__w")
		firebaseAnalytics.logEvent("set_sleep", params)
		turnSleepOff()
		if (exoPlayer.isPlaying) {
			sleepTimer = object : CountDownTimer(seconds * 1000, 1000) {
				override fun onTick(millisUntilFinished: Long) {
					sleepTimeRemaining = millisUntilFinished / 1000
					_sleepText.value = sleep
				}

				override fun onFinish() {
					sleepTimeRemaining = 0
					_sleepText.value = sleep
					if (isLoading.value) {
						pauseAfterLoading = true
					} else {
						pauseVideo()
					}
				}
			}
			sleepTimer?.start()
		} else {
			sleepTimeRemaining = seconds
			_sleepText.value = sleep
		}

	}

	/**
	 * Clears any timer, then counts lesson transitions instead.
	 */
	fun setChaptersToSleep(chapters: Int) {
		val params = Bundle()
		params.putString("book_troya_format", troya + "__w")
		firebaseAnalytics.logEvent("set_sleep", params)
		turnSleepOff()
		updateSleepChapters(chapters)
	}

	private fun updateSleepChapters(chapters: Int) {
		chaptersToSleep = chapters
		_sleepText.value = sleep
	}


	/**
	 * Cancelling keeps sleepTimeRemaining at its last tick, so the resume restarts from there.
	 */
	private fun pauseSleepTimer() {
		sleepTimer?.cancel()
	}

	private fun resumeSleepTimer() {
		setSleepTimer(sleepTimeRemaining)
	}

	/**
	 * Clears both sleep modes and their text.
	 */
	fun turnSleepOff() {
		chaptersToSleep = 0
		sleepTimer?.cancel()
		sleepTimeRemaining = 0
		_sleepText.value = ""
	}

	/**
	 * Logs the chosen speed and applies it. saveState later reads the speed back from the player.
	 */
	fun setSpeed(speed: Float) {
		val params = Bundle()
		params.putString("value", speed.toString())
		params.putString("book_troya_format", troya + "__w")
		firebaseAnalytics.logEvent("set_speed", params)
		_speed.value = speed
		exoPlayer.setPlaybackSpeed(speed)
	}


	/**
	 * For an encrypted file, the data source is opened here and its factory always returns that
	 * one instance. A plain path or a URL is set directly. seekTo is in ms.
	 */
	private fun playVideo(path: String, playAfterLoading: Boolean, seekTo: Long, encrypted: Boolean) {
		if (encrypted) {
			val dataSpec = DataSpec(Uri.parse(path))
			val file = File(path)
			// The master key uses the AES256_GCM scheme and the file uses AES256_GCM_HKDF_4KB;
			// both must match how the lessons were written.
			val masterKey = MasterKey.Builder(getApplication<Application>()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
			val encryptedFile = EncryptedFile.Builder(getApplication<Application>(), file, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build()
			val dataSource = EncryptedFileDataSource(encryptedFile)
			dataSource.open(dataSpec)
			val dataSourceFactory = DataSource.Factory {
				dataSource
			}
			val mediaItem = MediaItem.fromUri(dataSpec.uri)
			exoPlayer.setMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem))
		} else {
			exoPlayer.setMediaItem(MediaItem.fromUri(path))
		}
		exoPlayer.apply {
			prepare()
			seekTo(seekTo)
			if (playAfterLoading) play()
		}
	}

	/**
	 * Skipped when there is no title, no index or an unknown position. The position is captured
	 * before the insert so the event carries it, and an id of -1 sends nothing.
	 */
	fun insertBookmark() = viewModelScope.launch {
		if (_trackTitle.value.isEmpty() || _currentIndex.value == Consts.NONE || exoPlayer.currentPosition == C.TIME_UNSET) return@launch
		val position = exoPlayer.currentPosition
		val id = playerBookmarkRepository.insertBookmark(
			troya,
			_trackTitle.value,
			_currentIndex.value,
			exoPlayer.currentPosition
		)
		if (id != -1) {
			activityChannel.send(Event.BookmarkAdded(id, position))
		}
	}

	fun deleteBookmark(id: Int) = viewModelScope.launch {
		playerBookmarkRepository.deleteBookmark(id)
	}

	/**
	 * The snackbar's "return" action takes back the bookmark that was just added.
	 */
	fun onBookmarkAddedReturn(event: Event) {
		// Event has only the BookmarkAdded subtype, so the cast holds for every Event.
		deleteBookmark((event as Event.BookmarkAdded).bookmarkId)
	}

	fun setUseTrackDuration() {
		settings.trackDuration = !settings.trackDuration
	}

	/**
	 * Fetches again only if no description has been parsed yet.
	 */
	fun reloadDesc() {
		viewModelScope.launch(Dispatchers.IO) {
			if (!descriptionDownloaded) {
				downloadDescription()
			}
		}
	}

	/**
	 * Needs the network; otherwise the failure text is shown at once. The response is read as
	 * ISO-8859-2 and parsed as JSON. Any failure leaves the text unchanged and
	 * descriptionDownloaded false.
	 */
	private fun downloadDescription() {
		_isLoadingDescription.value = true
		if (Functions.checkNetStat(getApplication<Application>().applicationContext)) {
			_coverUri.value = CoverArtContentProvider.mapUri(Uri.parse(Functions.createImageUrl(troya.replace("_fragment", ""))))
			viewModelScope.launch(Dispatchers.IO) {
				var jsonResponse: JSONObject? = null
				var conn: HttpURLConnection? = null
				try {
					conn = URL("https://shop.example/rest/book_description/${troya.replace("_fragment", "")}").openConnection() as HttpURLConnection
					conn.requestMethod = "GET"
					conn.connect()
					val allText = StringBuilder()
					val reader = BufferedReader(InputStreamReader(conn.inputStream, "ISO-8859-2"))
					var strLine: String?
					while (reader.readLine().also { strLine = it } != null) {
						allText.append(strLine).append("\n")
					}
					jsonResponse = JSONObject(JSONTokener(allText.toString()))
				} catch (e: Exception) {
					e.printStackTrace()
				} finally {
					conn?.disconnect()
				}
				if (jsonResponse != null) {
					// Strip links and embedded frames before rendering the HTML
					val descriptionBody = jsonResponse.optString("body", "")
					.replace(Regex("<a(.+?)</a>"), "").replace(Regex("<iframe(.+?)</iframe>"), "")
					_descriptionText.value = HtmlCompat.fromHtml(descriptionBody, HtmlCompat.FROM_HTML_MODE_LEGACY)
					descriptionDownloaded = true
				}
				_isLoadingDescription.value = false
			}
		} else {
			_descriptionText.value = SpannedString.valueOf(
				getApplication<Application>().resources.getString(
					R.string.description_download_failure
				)
			)
			_isLoadingDescription.value = false
		}
	}

	/**
	 * Example: at 5000 ms with a 10000 ms skip, the target is −5000, clamped to 0. There is no
	 * seek when the target equals the position.
	 */
	fun skipBackwards() {
		val pos = exoPlayer.currentPosition - settings.skipBackwardsMillis
		val target = if (pos < 0) 0.toLong() else pos
		if (target != exoPlayer.currentPosition) exoPlayer.seekTo(target)
	}

	/**
	 * The target is clamped to the player's duration, so the jump cannot pass the end.
	 */
	fun skipForwards() {
		val pos = exoPlayer.currentPosition + settings.skipForwardsMillis
		val target = if (pos > exoPlayer.duration) exoPlayer.duration else pos
		if (target != exoPlayer.currentPosition) exoPlayer.seekTo(target)
	}

	/**
	 * The timer wins over the chapter count. Example: 3725 s gives 1 h 2 min 5 s with the hours
	 * format, and 125 s gives 2 min 5 s.
	 */
	private val sleep: String
		get() = when {
			sleepTimeRemaining > 0 -> {
				val hours = sleepTimeRemaining / 3600
				val minutes = sleepTimeRemaining % 3600 / 60
				val seconds = sleepTimeRemaining % 60
				if (hours > 0) getApplication<Application>().applicationContext.getString(R.string.sleep_time_hours, hours, minutes, seconds)
				else getApplication<Application>().applicationContext.getString(R.string.sleep_time_minutes, minutes, seconds)
			}

			chaptersToSleep > 0 -> getApplication<Application>().applicationContext.getPlural(R.plurals.chapter_count, chaptersToSleep)
			else -> ""
		}

	private val hideControlsTask = Runnable {
		_controlsHidden.value = true
	}

	/**
	 * Controls hide after 6 s only while playing; when paused they stay visible.
	 */
	fun showControls() {
		_controlsHidden.value = false
		hideControlsHandler.removeCallbacks(hideControlsTask)
		if (exoPlayer.isPlaying) {
			hideControlsHandler.postDelayed(
				hideControlsTask,
				6000
			)
		}
	}

	fun hideControls() {
		_controlsHidden.value = true
		hideControlsHandler.removeCallbacks(hideControlsTask)
	}


	/**
	 * PiP starts with the controls hidden.
	 */
	fun enterPipMode() {
		hideControls()
		_isInPipMode.value = true
	}

	fun exitPipMode() {
		_isInPipMode.value = false
	}

	/**
	 * Playback continues in the background only while in PiP.
	 */
	override fun onPause(owner: LifecycleOwner) {
		super.onPause(owner)
		if (!isInPipMode.value) exoPlayer.pause()
	}

	/**
	 * The same troya and path do nothing. Otherwise the directory is swapped at once and the
	 * player is rebuilt once the new row loads.
	 */
	fun onNewIntent(newTroya: String, newPath: String) {
		if (troya != newTroya || path != newPath) {
			troya = newTroya
			path = newPath
			_dir = File(newPath)
			// The new title's row (bookmark, name) is loaded before the player is prepared.
			viewModelScope.launch {
				_video.value = videoRepository.getVideoForTroya(newTroya)
				preparePlayer()
			}
			_isFragment.value = newTroya.endsWith("_fragment")
		}
	}

	/**
	 * Converts the UI position with dsToMs before seeking.
	 */
	fun seekTo(positionDs: Long) {
		exoPlayer.seekTo(positionDs.dsToMs())
	}

	/**
	 * saveState reads the player's position, so it runs before the player is released. reloadVideo
	 * receives the video carrying the bookmark that saveState just stored.
	 */
	override fun onCleared() {
		super.onCleared()
		saveState()
		mediaSession.release()
		mediaSession.player.removeListener(playerListener)
		mediaSession.player.release()
		settings.release()
		sleepTimer?.cancel()
		bufferHandler.removeCallbacks(bufferTask)
		hideControlsHandler.removeCallbacks(hideControlsTask)
		video.value?.let { Functions.reloadVideo(it, singleton) }
		ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
	}

	private inner class PlayerEventListener : Player.Listener {
		/**
		 * The sleep timer follows playback. On pause the position is published once, because the
		 * poller may lag behind by up to 500 ms.
		 */
		override fun onIsPlayingChanged(isPlaying: Boolean) {
			_isPlaying.value = isPlaying
			if (isPlaying) {
				startPollingPosition()
				if (sleepTimeRemaining > 0) {
					resumeSleepTimer()
				}
			} else {
				_positionDs.value = exoPlayer.currentPosition.msToDs()
				if (sleepTimeRemaining > 0) {
					pauseSleepTimer()
				}
			}
		}

		override fun onPlaybackStateChanged(state: Int) {
			when (state) {
				Player.STATE_BUFFERING -> _isLoading.value = true
				// Example: at index 2, with lessons 0 and 1 lasting 600000 and 900000 ms,
				// _trackDurationSum becomes 1,500,000.
				Player.STATE_READY -> {
					if (pauseAfterLoading) {
						pauseVideo()
						pauseAfterLoading = false
					}
					retriedAfterError = false
					_positionDs.value = exoPlayer.currentPosition.msToDs()
					_durationDs.value = exoPlayer.duration.msToDs()
					// Total duration of the tracks before the current one
					_trackDurationSum.value = _playlist.value
						.asSequence()
						.filter { it.index < _currentIndex.value }
						.sumOf { it.duration }
					_isLoading.value = false
					startPollingPosition()
				}
				// An end reached while loading does not advance.
				Player.STATE_ENDED -> {
					if (!_isLoading.value) nextTrack()
				}
			}
		}


		override fun onPlayerError(error: PlaybackException) {
			// A playback error reloads the current index at the current position and plays, once
			// until a track gets ready; a second error in a row stops loading.
			if (retriedAfterError) {
				_isLoading.value = false
				return
			}
			retriedAfterError = true
			checkFileAndPrepare(
				currentIndex.value,
				true,
				exoPlayer.currentPosition
			)
		}

		/**
		 * Only the listed network codes count, and each shows offlineError once until
		 * showOfflineAlert is re-armed.
		 */
		override fun onPlayerErrorChanged(error: PlaybackException?) {
			when (error?.errorCode) {
				PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE, PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
					if (showOfflineAlert) {
						showOfflineAlert = false
						offlineError.postValue(true)
					}
				}
			}
		}

		/**
		 * Advances the index as nextTrack does, but the player has already moved, so there is no
		 * seek. The chapter sleep count and pauseAfterLoading apply, and the state is saved on
		 * each transition.
		 */
		override fun onPositionDiscontinuity(
			oldPosition: Player.PositionInfo,
			newPosition: Player.PositionInfo,
			reason: Int
		) {
			if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
				if (chaptersToSleep == 1) pauseAfterLoading = true
				updateSleepChapters(--chaptersToSleep)
				_currentIndex.value = _currentIndex.value + 1
				_trackTitle.value = if (troya.endsWith("_fragment")) _video.value!!.name!! else _playlist.value[_currentIndex.value].title
				_durationDs.value = exoPlayer.duration.msToDs()
				if (pauseAfterLoading) {
					pauseAfterLoading = false
					exoPlayer.pause()
				}
				if (_currentIndex.value + 1 < _playlist.value.size && !exoPlayer.hasNextMediaItem()) checkFileAndPrepare(
					_currentIndex.value + 1,
					false,
					0,
					true
				)
				saveState()
			}
		}
	}

	/**
	 * Events for the activity; the id and position let the UI offer an undo.
	 */
	sealed class Event {
		class BookmarkAdded(val bookmarkId: Int, val currentPosition: Long) : Event()
	}

	/**
	 * Takes both repositories from App so the view model gets them through its constructor.
	 */
	class Factory(
		private val application: App,
		private val troya: String,
		private val path: String
	) : ViewModelProvider.NewInstanceFactory() {
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			@Suppress("UNCHECKED_CAST")
			return VideoViewModel(
				application,
				troya,
				path,
				application.videoRepository,
				application.playerBookmarkRepository
			) as T
		}
	}

	companion object {
		/**
		 * Interval, in ms, between position samples in startPollingPosition.
		 */
		private const val POS_POLL_INTERVAL = 500L
	}
}
