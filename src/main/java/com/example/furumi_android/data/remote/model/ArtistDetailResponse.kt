package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * Like the release and playlist details, the artist may come nested under "artist" or flat.
 */
data class ArtistDetailResponse(
    @Json(name = "artist") val artist: ArtistCardResponse? = null,
    @Json(name = "id") val id: Long? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "release_count") val releaseCount: Int? = null,
    @Json(name = "track_count") val trackCount: Int? = null,
    @Json(name = "releases") val releases: List<ReleaseCardResponse> = emptyList(),
    @Json(name = "top_tracks") val topTracks: List<TrackItemResponse> = emptyList(),
    @Json(name = "featured_tracks") val featuredTracks: List<TrackItemResponse> = emptyList(),
)
