/*
 * Describes a command payload read from JSON, with Moshi mapping each property to the snake_case
 * key named in its annotation and every field except tracks nullable.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * tracks is non-null and defaults to an empty list, so callers can iterate it without a null
 * check.
 */
data class ConnectedCommandPayloadResponse(
    @Json(name = "track")
    val track: TrackItemResponse? = null,
    @Json(name = "tracks")
    val tracks: List<TrackItemResponse> = emptyList(),
    @Json(name = "index")
    val index: Int? = null,
    @Json(name = "position_seconds")
    val positionSeconds: Double? = null,
    @Json(name = "duration_seconds")
    val durationSeconds: Double? = null,
    @Json(name = "paused")
    val paused: Boolean? = null,
    @Json(name = "shuffle")
    val shuffle: Boolean? = null,
    @Json(name = "repeat_mode")
    val repeatMode: String? = null,
    @Json(name = "volume")
    val volume: Double? = null,
    @Json(name = "time")
    val time: Double? = null,
    @Json(name = "from_index")
    val fromIndex: Int? = null,
    @Json(name = "to_index")
    val toIndex: Int? = null
)
