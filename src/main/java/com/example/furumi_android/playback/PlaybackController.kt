/*
 * Owns the app's single ExoPlayer, which streams TrackCard URLs through OkHttp, and mirrors it
 * into a StateFlow of AudioPlaybackState for the UI. Public commands change the player and the
 * mirrored queue together, then call publishState, which the player listener and a 500 ms loop
 * also call. Timer fields measure how long each track was actually playing and report it through
 * onTrackPlayReported when the track changes or ends, or the queue is replaced, stopped, cleared
 * or released. Starting or resuming playback also starts FurumiPlaybackService so it can hold the
 * foreground.
 */
package com.example.furumi_android.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.TrackCard
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@Singleton
class PlaybackController @Inject constructor(
    @ApplicationContext private val context: Context,
    okHttpClient: OkHttpClient,
) {
    /**
     * Runs the progress loop on the main dispatcher; release cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(AudioPlaybackState())
    val state: StateFlow<AudioPlaybackState> = _state.asStateFlow()

    val player: ExoPlayer
    /**
     * -1 means no track is timed. playStartedAtMs is wall-clock ms at track start,
     * listenedDurationMs sums closed playing spans, and lastPlaybackResumedAtMs is the start of
     * the open span or 0 when none is open.
     */
    private var playStartTrackId: Long = -1L
    private var playStartedAtMs: Long = 0L
    private var listenedDurationMs: Long = 0L
    private var lastPlaybackResumedAtMs: Long = 0L

    /**
     * Receives track id, start time in epoch seconds, whole seconds listened and whether the track
     * played to its end; after a call the timer is reset, so each timed track is reported at most
     * once.
     */
    var onTrackPlayReported: ((trackId: Long, startedAt: Long, durationListened: Int, completed: Boolean) -> Unit)? = null

    init {
        val mediaSourceFactory = DefaultMediaSourceFactory(
            OkHttpDataSource.Factory(okHttpClient),
        )
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // The true argument lets the player handle audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true,
        )
        // Pauses when audio output becomes noisy, such as headphones being unplugged.
        player.setHandleAudioBecomingNoisy(true)
        // WAKE_MODE_LOCAL holds a CPU wake lock while playing so playback continues with the
        // screen off.
        player.setWakeMode(C.WAKE_MODE_LOCAL)

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The timer is updated before publishing so a pause closes the current listening
                // span.
                updateListeningTimer(isPlaying)
                publishState()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    // STATE_ENDED comes after the last item finishes, so the final track is
                    // reported as completed here rather than in onMediaItemTransition.
                    reportCurrentTrackPlay(completed = true)
                }
                publishState()
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                publishState()
                // Restarting the service makes onStartCommand rebuild its notification with the
                // new metadata.
                startPlaybackService()
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Only AUTO counts as completed; seeks, playlist changes and repeats report as not
                // completed. The old track is reported before startTrackTimer overwrites the timer
                // fields.
                val completed = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                reportCurrentTrackPlay(completed = completed)
                startTrackTimer()
                publishState()
                if (player.isPlaying) startPlaybackService()
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                publishState()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Sets only the flags and message; the next publishState refreshes the rest from
                // the player.
                _state.value = _state.value.copy(
                    isPlaying = false,
                    isBuffering = false,
                    errorMessage = error.message ?: "Playback failed",
                )
            }
        })

        // ExoPlayer has no position callback, so position is republished every PROGRESS_TICK_MS
        // (500 ms) until scope is cancelled.
        scope.launch {
            while (isActive) {
                publishState()
                delay(PROGRESS_TICK_MS)
            }
        }
    }

    fun playQueue(queue: List<TrackCard>, startIndex: Int = 0) {
        // Blank stream URLs are dropped before indexing, so startIndex refers to the filtered
        // list: queue [a, blank, c] with startIndex 2 becomes [a, c] and clamps to 1.
        val playable = queue.filter { it.streamUrl.isNotBlank() }
        if (playable.isEmpty()) {
            _state.value = AudioPlaybackState(errorMessage = "No playable tracks")
            return
        }
        // The track playing before the replacement is reported as not completed before its timer
        // is overwritten.
        reportCurrentTrackPlay(completed = false)
        val safeIndex = startIndex.coerceIn(0, playable.lastIndex)
        val items = playable.map { it.toMediaItem() }
        // State is set before setMediaItems so the listener callbacks it fires already see the new
        // queue in publishState.
        _state.value = AudioPlaybackState(
            queue = playable,
            currentIndex = safeIndex,
            isBuffering = true,
            shuffle = player.shuffleModeEnabled,
            repeatMode = player.repeatMode.toFurumiRepeatMode(),
            volume = player.volume,
        )
        player.setMediaItems(items, safeIndex, 0)
        player.prepare()
        player.playWhenReady = true
        startTrackTimer()
        startPlaybackService()
    }

    fun playTrack(track: TrackCard, queue: List<TrackCard>) {
        // An empty queue means just the track; if filtering leaves nothing, the track alone is
        // tried, and it too is dropped when its URL is blank, so playQueue then reports no
        // playable tracks.
        val effectiveQueue = queue.ifEmpty { listOf(track) }.filter { it.streamUrl.isNotBlank() }
            .ifEmpty { listOf(track).filter { it.streamUrl.isNotBlank() } }
        // indexOfFirst gives -1 when the track is absent; that becomes 0, starting at the first
        // item.
        val index = effectiveQueue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        playQueue(effectiveQueue, index)
    }

    fun togglePlayPause() {
        // Ignored while the state has no current track.
        if (_state.value.currentTrack == null) return
        if (player.isPlaying) pause() else resume()
    }

    fun pause() {
        player.pause()
        publishState()
    }

    fun resume() {
        if (_state.value.currentTrack == null) return
        player.play()
        startPlaybackService()
        publishState()
    }

    fun next() {
        if (player.hasNextMediaItem()) {
            reportCurrentTrackPlay(completed = false)
            player.seekToNextMediaItem()
            player.play()
        }
        publishState()
    }

    fun previous() {
        // Restarts the current track when more than RESTART_WINDOW_MS (3 s) in, or when nothing
        // comes before it: at 5 s it seeks to 0, at 2 s it moves to the previous item. Only moving
        // to another item reports the current one.
        if (player.currentPosition > RESTART_WINDOW_MS || !player.hasPreviousMediaItem()) {
            player.seekTo(0)
        } else {
            reportCurrentTrackPlay(completed = false)
            player.seekToPreviousMediaItem()
        }
        player.play()
        publishState()
    }

    fun seekToProgress(progress: Float) {
        val duration = player.duration
        // C.TIME_UNSET is negative, so an unknown or zero duration makes this a no-op.
        if (duration <= 0) return
        // Duration 200000 ms with progress 0.25 seeks to 50000 ms; progress outside 0..1 is
        // clamped.
        player.seekTo((duration * progress.coerceIn(0f, 1f)).toLong())
        publishState()
    }

    fun seekToSeconds(seconds: Double) {
        // 12.5 s becomes 12500 ms; negative values seek to 0.
        player.seekTo((seconds.coerceAtLeast(0.0) * 1000.0).toLong())
        publishState()
    }

    fun setVolume(volume: Double) {
        // ExoPlayer volume is a float in 0..1; 1.5 becomes 1.0.
        player.volume = volume.toFloat().coerceIn(0f, 1f)
        publishState()
    }

    fun setOptions(shuffle: Boolean?, repeatMode: String?) {
        if (shuffle != null) player.shuffleModeEnabled = shuffle
        // Unknown strings map to REPEAT_MODE_OFF through toPlayerRepeatMode.
        if (repeatMode != null) player.repeatMode = repeatMode.toPlayerRepeatMode()
        publishState()
    }

    fun playConnectedState(playbackState: ConnectedPlaybackState) {
        // Applies a received state in order: options and volume, then playQueue with the index
        // clamped into the filtered list, then the saved position and paused flag. An empty track
        // list falls back to the single track.
        val tracks = playbackState.tracks.ifEmpty { listOfNotNull(playbackState.track) }
            .filter { it.streamUrl.isNotBlank() }
        if (tracks.isEmpty()) return
        setOptions(playbackState.shuffle, playbackState.repeatMode)
        setVolume(playbackState.volume)
        playQueue(tracks, playbackState.index.coerceIn(0, tracks.lastIndex))
        // The seek lands in the item playQueue just selected.
        player.seekTo((playbackState.positionSeconds.coerceAtLeast(0.0) * 1000.0).toLong())
        if (playbackState.paused) {
            player.pause()
        } else {
            player.play()
            startPlaybackService()
        }
        publishState()
    }

    fun release() {
        reportCurrentTrackPlay(completed = false)
        // The timed track is reported before the loop is cancelled and the player released; a
        // released ExoPlayer can't be used again.
        scope.cancel()
        player.release()
    }

    fun stop() {
        reportCurrentTrackPlay(completed = false)
        player.stop()
        _state.value = AudioPlaybackState()
    }

    fun addNext(track: TrackCard) {
        if (track.streamUrl.isBlank()) return
        val current = _state.value
        if (current.queue.isEmpty()) {
            playQueue(listOf(track))
            return
        }
        // Inserts right after the current item in both the player and the mirrored queue so their
        // indices stay aligned.
        val insertAt = current.currentIndex + 1
        player.addMediaItem(insertAt, track.toMediaItem())
        val updated = current.queue.toMutableList().apply { add(insertAt, track) }
        _state.value = current.copy(queue = updated)
    }

    fun addToEnd(track: TrackCard) {
        if (track.streamUrl.isBlank()) return
        val current = _state.value
        if (current.queue.isEmpty()) {
            playQueue(listOf(track))
            return
        }
        player.addMediaItem(track.toMediaItem())
        val updated = current.queue + track
        _state.value = current.copy(queue = updated)
    }

    /**
     * Each track lands one slot further after the current item, so [x, y] with current index 2 go
     * to 3 and 4 in order; the index is clamped to the queue size. An empty queue is started with
     * the first track.
     */
    fun addNext(tracks: List<TrackCard>) {
        tracks.filter { it.streamUrl.isNotBlank() }.forEachIndexed { offset, track ->
            val current = _state.value
            if (current.queue.isEmpty()) {
                playQueue(listOf(track))
                return@forEachIndexed
            }
            val insertAt = (current.currentIndex + 1 + offset).coerceIn(0, current.queue.size)
            player.addMediaItem(insertAt, track.toMediaItem())
            val updated = current.queue.toMutableList().apply { add(insertAt, track) }
            _state.value = current.copy(queue = updated)
        }
        publishState()
    }

    fun addToEnd(tracks: List<TrackCard>) {
        val playable = tracks.filter { it.streamUrl.isNotBlank() }
        if (playable.isEmpty()) return
        val current = _state.value
        if (current.queue.isEmpty()) {
            playQueue(playable)
            return
        }
        // Appended in one call, keeping their order.
        player.addMediaItems(playable.map { it.toMediaItem() })
        _state.value = current.copy(queue = current.queue + playable)
        publishState()
    }

    fun removeQueueIndex(index: Int) {
        val current = _state.value
        if (index < 0 || index >= current.queue.size) return
        player.removeMediaItem(index)
        val updated = current.queue.toMutableList().apply { removeAt(index) }
        // With current 3, removing index 1 gives 2; removing the current last item moves to the
        // new last index; removing the only item gives -1.
        val newIndex = when {
            updated.isEmpty() -> -1
            index < current.currentIndex -> current.currentIndex - 1
            current.currentIndex >= updated.size -> updated.lastIndex
            else -> current.currentIndex
        }
        _state.value = current.copy(queue = updated, currentIndex = newIndex)
        publishState()
    }

    fun moveQueueItem(fromIndex: Int, toIndex: Int) {
        val current = _state.value
        if (fromIndex < 0 || fromIndex >= current.queue.size) return
        if (toIndex < 0 || toIndex >= current.queue.size) return
        // Player and list both remove then insert, so toIndex is the item's final position;
        // currentIndex is not adjusted here, and publishState finds it again by mediaId.
        player.moveMediaItem(fromIndex, toIndex)
        val updated = current.queue.toMutableList().apply {
            val item = removeAt(fromIndex)
            add(toIndex, item)
        }
        _state.value = current.copy(queue = updated)
        publishState()
    }

    fun clearQueue() {
        reportCurrentTrackPlay(completed = false)
        player.clearMediaItems()
        // Empties the queue while keeping shuffle, repeat mode and volume from the player.
        _state.value = AudioPlaybackState(
            shuffle = player.shuffleModeEnabled,
            repeatMode = player.repeatMode.toFurumiRepeatMode(),
            volume = player.volume,
        )
    }

    private fun startTrackTimer() {
        val queue = _state.value.queue
        // Prefers the player's index and falls back to the state's if the player's is negative.
        val index = player.currentMediaItemIndex.takeIf { it >= 0 } ?: _state.value.currentIndex
        val track = queue.getOrNull(index) ?: return
        val now = System.currentTimeMillis()
        playStartedAtMs = now
        playStartTrackId = track.id
        listenedDurationMs = 0L
        // If already playing, the listening span opens now; otherwise onIsPlayingChanged opens it.
        lastPlaybackResumedAtMs = if (player.isPlaying) now else 0L
    }

    private fun updateListeningTimer(isPlaying: Boolean) {
        val now = System.currentTimeMillis()
        if (isPlaying) {
            // A span opens only while a track is timed and none is open, so repeated true
            // callbacks don't move its start.
            if (playStartTrackId >= 0L && lastPlaybackResumedAtMs <= 0L) {
                lastPlaybackResumedAtMs = now
            }
            return
        }
        if (lastPlaybackResumedAtMs > 0L) {
            // Closing a span adds its length: resumed at 10000 and paused at 25000 adds 15000 ms.
            listenedDurationMs += (now - lastPlaybackResumedAtMs).coerceAtLeast(0L)
            lastPlaybackResumedAtMs = 0L
        }
    }

    private fun reportCurrentTrackPlay(completed: Boolean) {
        if (playStartTrackId < 0L || playStartedAtMs <= 0L) return
        updateListeningTimer(false)
        // If no span was ever closed, wall time since the track started is used instead.
        val listenedMs = listenedDurationMs.takeIf { it > 0L }
            ?: (System.currentTimeMillis() - playStartedAtMs).coerceAtLeast(0L)
        // Plays shorter than one second are not reported.
        if (listenedMs < 1000L) return
        // Whole seconds, truncated: 59999 ms reports 59; clamped to Int range for the callback.
        val durationSec = (listenedMs / 1000L)
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        onTrackPlayReported?.invoke(playStartTrackId, playStartedAtMs / 1000L, durationSec, completed)
        playStartTrackId = -1L
        playStartedAtMs = 0L
        listenedDurationMs = 0L
        lastPlaybackResumedAtMs = 0L
    }

    /**
     * The player's current mediaId is matched against track ids as strings, at the player's own
     * index first, since a track can be queued twice. If there is no match, the player's index is
     * used, clamped into the queue range, which is 0 for an empty queue.
     */
    private fun publishState() {
        // The error is read first and written back so routine refreshes never clear one set by
        // onPlayerError.
        val oldError = _state.value.errorMessage
        val queue = _state.value.queue
        val mediaIndex = player.currentMediaItemIndex
        val mediaId = player.currentMediaItem?.mediaId
        val queueIndex = mediaId?.let { id ->
            mediaIndex.takeIf { queue.getOrNull(it)?.id?.toString() == id } ?: queue.indexOfFirst { it.id.toString() == id }
        } ?: -1
        val currentIndex = if (queueIndex == -1) mediaIndex.coerceIn(0, queue.lastIndex.coerceAtLeast(0)) else queueIndex
        // Before ExoPlayer knows the duration, the card's durationSeconds is used: 215 s gives
        // 215000 ms, and no card gives 0.
        val duration = player.duration.takeIf { it > 0L } ?: run {
            val card = queue.getOrNull(currentIndex)
            (card?.durationSeconds ?: 0) * 1000L
        }
        _state.value = _state.value.copy(
            queue = queue,
            currentIndex = currentIndex,
            isPlaying = player.isPlaying,
            isBuffering = player.playbackState == Player.STATE_BUFFERING,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = duration,
            shuffle = player.shuffleModeEnabled,
            repeatMode = player.repeatMode.toFurumiRepeatMode(),
            volume = player.volume,
            errorMessage = oldError,
        )
    }

    private fun startPlaybackService() {
        val intent = Intent(context, FurumiPlaybackService::class.java)
        // The service must call startForeground soon after this, which its onStartCommand does;
        // repeat calls to a running service just rebuild its notification.
        ContextCompat.startForegroundService(context, intent)
    }

    private companion object {
        const val PROGRESS_TICK_MS = 500L
        const val RESTART_WINDOW_MS = 3_000L
    }
}

/**
 * mediaId holds the track id as a string, which publishState matches against the queue.
 */
internal fun TrackCard.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(streamUrl)
        .setMediaMetadata(toMediaMetadata())
        .build()

private fun TrackCard.toMediaMetadata(): MediaMetadata =
    MediaMetadata.Builder()
        .setTitle(title)
        .setDisplayTitle(title)
        .setArtist(artists.joinToString(", ").ifBlank { releaseTitle.orEmpty() }.ifBlank { "Unknown artist" })
        .setSubtitle(artists.joinToString(", ").ifBlank { releaseTitle.orEmpty() }.ifBlank { "Unknown artist" })
        .setAlbumTitle(releaseTitle)
        .setArtworkUri(coverUrl?.let(Uri::parse))
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .build()

/**
 * Maps ExoPlayer repeat constants to the strings toPlayerRepeatMode reads back; any other value
 * becomes "off".
 */
internal fun Int.toFurumiRepeatMode(): String =
    when (this) {
        Player.REPEAT_MODE_ONE -> "one"
        Player.REPEAT_MODE_ALL -> "all"
        else -> "off"
    }

/**
 * Case-insensitive, so "ALL" maps to REPEAT_MODE_ALL; unknown strings turn repeat off.
 */
internal fun String.toPlayerRepeatMode(): Int =
    when (lowercase()) {
        "one" -> Player.REPEAT_MODE_ONE
        "all" -> Player.REPEAT_MODE_ALL
        else -> Player.REPEAT_MODE_OFF
    }
