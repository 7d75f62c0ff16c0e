/*
 * Moshi reads one member from snake_case JSON, and the two flags and the timestamp carry Kotlin
 * defaults.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamMemberResponse(
    @Json(name = "user_id") val userId: Long,
    @Json(name = "name") val name: String,
    @Json(name = "is_joined") val isJoined: Boolean = false,
    @Json(name = "is_current_user") val isCurrentUser: Boolean = false,
    @Json(name = "last_seen_ms") val lastSeenMs: Long = 0L,
)
