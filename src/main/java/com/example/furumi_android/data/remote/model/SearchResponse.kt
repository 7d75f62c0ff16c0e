/*
 * Holds search results grouped into artists, releases and tracks, and a missing key decodes to an
 * empty list.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class SearchResponse(
    @Json(name = "artists")  val artists: List<ArtistCardResponse> = emptyList(),
    @Json(name = "releases") val releases: List<ReleaseCardResponse> = emptyList(),
    @Json(name = "tracks")   val tracks: List<TrackItemResponse> = emptyList(),
)
