/*
 * A signed-in session: the server's base URL, its user and the tokens.
 */
package com.example.furumi_android.domain.model

data class AuthSession(
    val serverBaseUrl: String,
    val user: User,
    val tokens: AuthTokens,
)
