/*
 * Logout request body that sends the refresh token under "refresh_token".
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LogoutRequest(
    @Json(name = "refresh_token") val refreshToken: String,
)
