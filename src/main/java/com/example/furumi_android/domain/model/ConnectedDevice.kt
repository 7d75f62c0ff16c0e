/*
 * Describes one device, its current and active flags, and its last-seen time in milliseconds.
 */
package com.example.furumi_android.domain.model

data class ConnectedDevice(
    val id: String,
    val name: String,
    val kind: String,
    val isCurrent: Boolean,
    val isActive: Boolean,
    val lastSeenMs: Long,
)
