/*
 * Carries a snapshot of playback as JSON: the current track, its queue and index, position,
 * duration, pause, shuffle, repeat and volume. DevicePollRequest sends it and DevicePollResponse
 * returns it, and @Json maps each property to its snake_case key.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * By default it describes a paused player with no track or queue, index 0, repeat "off" and volume
 * 1.0.
 */
data class ConnectedPlaybackStateBody(
    @Json(name = "track") val track: TrackItemResponse? = null,
    @Json(name = "tracks") val tracks: List<TrackItemResponse> = emptyList(),
    @Json(name = "index") val index: Int = 0,
    @Json(name = "position_seconds") val positionSeconds: Double = 0.0,
    @Json(name = "duration_seconds") val durationSeconds: Double = 0.0,
    @Json(name = "paused") val paused: Boolean = true,
    @Json(name = "shuffle") val shuffle: Boolean = false,
    @Json(name = "repeat_mode") val repeatMode: String = "off",
    @Json(name = "volume") val volume: Double = 1.0
)
