/*
 * Moshi maps a jam ID, a device ID and invitee IDs (empty by default) to snake_case JSON keys.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamInviteRequest(
    @Json(name = "jam_id") val jamId: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "invitee_user_ids") val inviteeUserIds: List<Long> = emptyList(),
)
