/*
 * Wraps the JSON object whose "playlists" array holds playlist summaries.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class PlaylistListResponse(
    @Json(name = "playlists") val playlists: List<PlaylistCardResponse>,
)
