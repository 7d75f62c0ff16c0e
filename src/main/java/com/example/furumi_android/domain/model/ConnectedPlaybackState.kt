/*
 * Playback snapshot: an optional current track, the queue with an index into it, timing in
 * seconds, and player settings.
 */
package com.example.furumi_android.domain.model

data class ConnectedPlaybackState(
    val track: TrackCard?,
    val tracks: List<TrackCard>,
    val index: Int,
    val positionSeconds: Double,
    val durationSeconds: Double,
    val paused: Boolean,
    val shuffle: Boolean,
    val repeatMode: String,
    val volume: Double
)
