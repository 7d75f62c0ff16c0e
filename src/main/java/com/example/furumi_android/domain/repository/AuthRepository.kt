package com.example.furumi_android.domain.repository

import com.example.furumi_android.domain.model.AuthSession
import com.example.furumi_android.domain.model.ServerConfig
import com.example.furumi_android.domain.model.User

interface AuthRepository {
    fun getCurrentSession(): AuthSession?

    fun getSavedServerUrl(): String?

    suspend fun createSsoAuthorizationUrl(serverUrl: String): Result<String>

    suspend fun completeSsoLogin(callbackUrl: String): Result<AuthSession>

    suspend fun login(config: ServerConfig, password: String): Result<AuthSession>

    suspend fun logout(): Result<Unit>

    /**
     * Derived from getCurrentSession on each call, so it is null whenever no session is held.
     */
    fun getCurrentUser(): User? = getCurrentSession()?.user
}
