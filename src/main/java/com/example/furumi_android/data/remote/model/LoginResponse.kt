/*
 * Login response bundling the nested "user" and "tokens" JSON objects.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LoginResponse(
    @Json(name = "user") val user: UserResponse,
    @Json(name = "tokens") val tokens: TokenResponse,
)
