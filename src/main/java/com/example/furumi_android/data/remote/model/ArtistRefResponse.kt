/*
 * An artist named on a track; only the name is required.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ArtistRefResponse(
    @Json(name = "id") val id: Long? = null,
    @Json(name = "name") val name: String,
)
