/*
 * Moshi maps a jam ID and a device ID to snake_case JSON keys.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamJoinRequest(
    @Json(name = "jam_id") val jamId: String,
    @Json(name = "device_id") val deviceId: String,
)
