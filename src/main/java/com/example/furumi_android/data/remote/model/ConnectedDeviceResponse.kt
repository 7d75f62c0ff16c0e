/*
 * Moshi model for one device entry in a poll response. The flags and last-seen time default when
 * their JSON keys are absent.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ConnectedDeviceResponse(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "kind") val kind: String,
    @Json(name = "is_current") val isCurrent: Boolean = false,
    @Json(name = "is_active") val isActive: Boolean = false,
    @Json(name = "last_seen_ms") val lastSeenMs: Long = 0L,
)
