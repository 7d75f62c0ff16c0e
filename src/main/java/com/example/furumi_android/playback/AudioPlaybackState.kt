/*
 * Immutable snapshot of the player's queue, position and settings, whose derived properties are
 * recomputed on every read.
 */
package com.example.furumi_android.playback

import com.example.furumi_android.domain.model.TrackCard

data class AudioPlaybackState(
    val queue: List<TrackCard> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffle: Boolean = false,
    val repeatMode: String = REPEAT_MODE_OFF,
    val volume: Float = 1f,
    val errorMessage: String? = null,
) {
    /**
     * The default index of -1, or any out-of-range index, yields null.
     */
    val currentTrack: TrackCard?
        get() = queue.getOrNull(currentIndex)

    /**
     * Zero duration gives 0 without dividing; 1500 of 3000 ms gives 0.5.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f

    // Past the restart window, "previous" restarts the current track instead of going back
    val canGoPrevious: Boolean
        get() = currentIndex > 0 || positionMs > RESTART_WINDOW_MS

    /**
     * In a three-track queue only indices 0 and 1 qualify, and an empty queue never does.
     */
    val canGoNext: Boolean
        get() = currentIndex in 0 until queue.lastIndex

    private companion object {
        const val REPEAT_MODE_OFF = "off"
        const val RESTART_WINDOW_MS = 3_000L
    }
}
