/*
 * Holds an access and refresh token pair. It builds the Authorization header value and reports
 * expiry with a safety margin.
 */
package com.example.furumi_android.domain.model

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String = DEFAULT_TOKEN_TYPE,
    val expiresInSeconds: Int,
    val expiresAtEpochSeconds: Long = 0L,
) {
    val authorizationHeader: String
        get() = "${tokenType.ifBlank { DEFAULT_TOKEN_TYPE }} $accessToken"

    fun isExpired(nowEpochSeconds: Long, skewSeconds: Long = DEFAULT_EXPIRY_SKEW_SECONDS): Boolean {
        // Example: with an expiry of 1000 and the default 60-second skew, the token counts as
        // expired from 940 on. An expiry of 0 never expires.
        return expiresAtEpochSeconds > 0L && nowEpochSeconds >= expiresAtEpochSeconds - skewSeconds
    }

    companion object {
        const val DEFAULT_TOKEN_TYPE = "Bearer"
        private const val DEFAULT_EXPIRY_SKEW_SECONDS = 60L
    }
}
