/*
 * Decodes the "track_ids" JSON array into a list of Long IDs.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LikedTrackIdsResponse(@Json(name = "track_ids") val trackIds: List<Long>)
