/*
 * Login request body; Moshi writes each property under its snake_case key, such as device_name.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LoginRequest(
    @Json(name = "username") val username: String,
    @Json(name = "password") val password: String,
    @Json(name = "device_name") val deviceName: String,
)
