/*
 * JSON shape of an artist summary. A missing image_url becomes null, and missing counts become
 * zero.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ArtistCardResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "name") val name: String,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "release_count") val releaseCount: Int = 0,
    @Json(name = "track_count") val trackCount: Int = 0,
)
