/*
 * Maps login, user and token response models to domain objects; the session mapper delegates to
 * the other two and takes the server URL and receipt time from its caller.
 */
package com.example.furumi_android.data.remote.model

import com.example.furumi_android.domain.model.AuthSession
import com.example.furumi_android.domain.model.AuthTokens
import com.example.furumi_android.domain.model.User

fun LoginResponse.toDomainSession(
    serverBaseUrl: String,
    receivedAtEpochSeconds: Long
): AuthSession = AuthSession(
    serverBaseUrl = serverBaseUrl,
    user = user.toDomain(),
    tokens = tokens.toDomain(receivedAtEpochSeconds)
)

fun UserResponse.toDomain(): User = User(
    id = id,
    name = name,
    role = role
)

fun TokenResponse.toDomain(receivedAtEpochSeconds: Long): AuthTokens = AuthTokens(
    accessToken = accessToken,
    refreshToken = refreshToken,
    tokenType = tokenType,
    expiresInSeconds = expiresInSeconds,
    expiresAtEpochSeconds = if (expiresInSeconds > 0) {
        // Example: received at 1000 with expiresInSeconds 3600 gives 4600, while zero or a
        // negative lifetime gives 0L.
        receivedAtEpochSeconds + expiresInSeconds
    } else {
        0L
    }
)
