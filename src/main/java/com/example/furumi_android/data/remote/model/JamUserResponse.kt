/*
 * Moshi reads a user from snake_case JSON, and the display name and email are nullable with a
 * default of null.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamUserResponse(
    @Json(name = "id") val id: Long,
    @Json(name = "username") val username: String,
    @Json(name = "display_name") val displayName: String? = null,
    @Json(name = "email") val email: String? = null,
)
