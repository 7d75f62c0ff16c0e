/*
 * The signed-in user as JSON; id, name and role are all required.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class UserResponse(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "role") val role: String,
)
