/*
 * Immutable snapshot of a jam: host details, the current user's owner, member and pending flags,
 * activity state, and its ConnectedJamMember list.
 */
package com.example.furumi_android.domain.model

data class ConnectedJam(
    val id: String,
    val name: String,
    val hostUserId: Long,
    val hostName: String,
    val isOwner: Boolean,
    val isMember: Boolean,
    val isPending: Boolean,
    val isActive: Boolean,
    val memberCount: Long,
    val hostLastSeenMs: Long,
    val hostDeviceOnline: Boolean,
    val members: List<ConnectedJamMember>
)
