/*
 * Holds the token pair the server returns; with no defaults, Moshi rejects any payload that lacks
 * one of these fields.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class TokenResponse(
    @Json(name = "access_token")        val accessToken: String,
    @Json(name = "refresh_token")       val refreshToken: String,
    @Json(name = "token_type")          val tokenType: String,
    @Json(name = "expires_in_seconds")  val expiresInSeconds: Int,
)
