/*
 * User identity with an optional display name and email.
 */
package com.example.furumi_android.domain.model

data class ConnectedJamUser(
    val id: Long,
    val username: String,
    val displayName: String?,
    val email: String?
) {
    /**
     * A null or blank displayName falls back to username.
     */
    val displayLabel: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
