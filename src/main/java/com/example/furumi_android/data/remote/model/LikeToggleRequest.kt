/*
 * Moshi writes the single track ID under the key track_id.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LikeToggleRequest(
    @Json(name = "track_id") val trackId: Long,
)
