/*
 * One jam member, flagged as joined and whether it is the current user.
 */
package com.example.furumi_android.domain.model

data class ConnectedJamMember(
    val userId: Long,
    val name: String,
    val isJoined: Boolean,
    val isCurrentUser: Boolean,
    val lastSeenMs: Long
)
