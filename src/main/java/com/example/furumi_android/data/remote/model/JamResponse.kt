/*
 * Moshi reads this from snake_case JSON, combining host details, status flags and a nested list of
 * JamMemberResponse entries.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class JamResponse(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "host_user_id") val hostUserId: Long,
    @Json(name = "host_name") val hostName: String,
    @Json(name = "is_owner") val isOwner: Boolean = false,
    @Json(name = "is_member") val isMember: Boolean = false,
    @Json(name = "is_pending") val isPending: Boolean = false,
    @Json(name = "is_active") val isActive: Boolean = false,
    @Json(name = "member_count") val memberCount: Long = 0L,
    @Json(name = "host_last_seen_ms") val hostLastSeenMs: Long = 0L,
    @Json(name = "host_device_online") val hostDeviceOnline: Boolean = false,
    @Json(name = "members") val members: List<JamMemberResponse> = emptyList(),
)
