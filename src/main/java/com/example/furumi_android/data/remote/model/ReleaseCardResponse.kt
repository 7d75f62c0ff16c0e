/*
 * Moshi-mapped release summary, with each snake_case JSON key bound to its property through @Json.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * Only id and title are required; type, year and cover may be null, and trackCount falls back to
 * 0.
 */
data class ReleaseCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "title") val title: String,
    @Json(name = "release_type") val releaseType: String? = null,
    @Json(name = "year") val year: Int? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "track_count") val trackCount: Int = 0,
)
