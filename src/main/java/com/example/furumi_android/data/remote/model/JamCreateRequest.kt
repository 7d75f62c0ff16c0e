/*
 * Moshi maps these fields to snake_case JSON keys, and invitee IDs default to an empty list.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamCreateRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "invitee_user_ids") val inviteeUserIds: List<Long> = emptyList(),
)
