/*
 * One play history entry, with snake_case keys such as track_id mapped to properties and the full
 * track nested under "track".
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * release_title and duration_listened are nullable and default to null, while played_at stays a
 * raw String rather than a parsed date.
 */
data class PlayHistoryItemResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "track_id") val trackId: Long,
    @Json(name = "track_title") val trackTitle: String,
    @Json(name = "release_title") val releaseTitle: String? = null,
    @Json(name = "track") val track: TrackItemResponse,
    @Json(name = "played_at") val playedAt: String,
    @Json(name = "duration_listened") val durationListened: Double? = null,
    @Json(name = "completed") val completed: Boolean,
)
