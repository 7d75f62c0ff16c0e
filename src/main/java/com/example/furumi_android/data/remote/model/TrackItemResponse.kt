/*
 * JSON shape of a track as the server lists it. Only the title is required. A missing id, track or
 * disc number, duration, release title, cover or stream URL becomes null, and missing artist lists
 * become empty. The duration may be fractional seconds.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class TrackItemResponse(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "title") val title: String,
    @Json(name = "track_number") val trackNumber: Int? = null,
    @Json(name = "disc_number") val discNumber: Int? = null,
    @Json(name = "duration_seconds") val durationSeconds: Double? = null,
    @Json(name = "artists") val artists: List<ArtistRefResponse> = emptyList(),
    @Json(name = "featured_artists") val featuredArtists: List<ArtistRefResponse> = emptyList(),
    @Json(name = "release_title") val releaseTitle: String? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    @Json(name = "stream_url") val streamUrl: String? = null,
)
