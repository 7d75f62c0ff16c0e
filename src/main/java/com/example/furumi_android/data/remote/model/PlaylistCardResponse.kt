/*
 * Moshi-mapped playlist summary from the API, with each snake_case JSON key bound to its camelCase
 * property through @Json.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * Only id and title are required; the track count falls back to 0, the flags to false, and owner
 * name and kind to null.
 */
data class PlaylistCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "title") val title: String,
    @Json(name = "track_count") val trackCount: Int = 0,
    @Json(name = "is_own") val isOwn: Boolean = false,
    @Json(name = "owner_name") val ownerName: String? = null,
    @Json(name = "is_public") val isPublic: Boolean = false,
    @Json(name = "is_saved") val isSaved: Boolean = false,
    @Json(name = "kind") val kind: String? = null,
)
