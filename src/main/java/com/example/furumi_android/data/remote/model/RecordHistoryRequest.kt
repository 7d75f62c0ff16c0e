/*
 * Request body that reports one listening session of a track, sent as snake_case JSON.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * No field has a default, so all four must be set.
 */
data class RecordHistoryRequest(
    @Json(name = "track_id") val trackId: Long,
    @Json(name = "started_at") val startedAt: Long,
    @Json(name = "duration_listened") val durationListened: Int,
    @Json(name = "completed") val completed: Boolean,
)
