/*
 * Request body carrying track ids and a title, and both are required.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class SharePlaylistRequest(
    @Json(name = "track_ids") val trackIds: List<Long>,
    @Json(name = "title")     val title: String,
)
