/*
 * Request body that sends the chosen track ids as the JSON array track_ids.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class AddPlaylistTracksRequest(
    @Json(name = "track_ids") val trackIds: List<Long>,
)
