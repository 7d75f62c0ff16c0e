package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * Unlike the card, every field is nullable, and a missing "tracks" key parses as an empty list.
 * The description field exists only in this detail form.
 */
data class PlaylistDetailResponse(
    // Playlist fields may come either nested under "playlist" or flat at the
    // top level, so both forms are declared and all are optional.
    @Json(name = "playlist") val playlist: PlaylistCardResponse? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "track_count") val trackCount: Int? = null,
    @Json(name = "is_own") val isOwn: Boolean? = null,
    @Json(name = "owner_name") val ownerName: String? = null,
    @Json(name = "is_public") val isPublic: Boolean? = null,
    @Json(name = "is_saved") val isSaved: Boolean? = null,
    @Json(name = "kind") val kind: String? = null,
    @Json(name = "tracks") val tracks: List<TrackItemResponse> = emptyList(),
)
