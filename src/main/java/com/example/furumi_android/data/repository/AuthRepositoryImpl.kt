/*
 * Signs users in with a password or SSO, signs them out, and returns every outcome as a Result
 * instead of throwing. Password login and the SSO code exchange both end in saveAuthSession, which
 * checks the HTTP response, builds the domain session and stores it. SSO needs two calls in order:
 * createSsoAuthorizationUrl stores the pending server URL, and completeSsoLogin later reads it
 * back. Session state lives only in AuthSessionStorage, which the other methods read.
 */
package com.example.furumi_android.data.repository

import com.example.furumi_android.data.local.AuthSessionStorage
import com.example.furumi_android.data.remote.AuthApiErrorParser
import com.example.furumi_android.data.remote.AuthEndpoints
import com.example.furumi_android.data.remote.api.AuthApi
import com.example.furumi_android.data.remote.model.LoginRequest
import com.example.furumi_android.data.remote.model.LoginResponse
import com.example.furumi_android.data.remote.model.LogoutRequest
import com.example.furumi_android.data.remote.model.SsoExchangeRequest
import com.example.furumi_android.data.remote.model.toDomainSession
import com.example.furumi_android.domain.model.AuthException
import com.example.furumi_android.domain.model.AuthSession
import com.example.furumi_android.domain.model.ServerConfig
import com.example.furumi_android.domain.repository.AuthRepository

import java.util.concurrent.CancellationException

import javax.inject.Inject

import retrofit2.Response

/**
 * Реализация репозитория:
 * - аутентификация выполняется через Retrofit API.
 */
class AuthRepositoryImpl @Inject constructor(
    private val authApi: AuthApi,
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val errorParser: AuthApiErrorParser,
    private val deviceInfo: AuthDeviceInfo
) : AuthRepository {

    override suspend fun login(
        config: ServerConfig,
        password: String
    ): Result<AuthSession> = authResult {
        // The config is rebuilt through ServerConfig.credentials, and getOrThrow turns a rejected
        // URL or login into an exception that authResult returns as a failure.
        val normalizedConfig = ServerConfig.credentials(
            serverUrl = config.baseUrl,
            login = config.login
        ).getOrThrow()
        authApi.login(
            url = authEndpoints.passwordLogin(normalizedConfig.baseUrl),
            request = LoginRequest(
                username = normalizedConfig.login,
                password = password,
                deviceName = deviceInfo.deviceName
            )
        ).saveAuthSession(normalizedConfig.baseUrl)
    }

    override suspend fun createSsoAuthorizationUrl(
        serverUrl: String
    ): Result<String> = authResult {
        val config = ServerConfig.sso(serverUrl).getOrThrow()
        // The pending URL must be stored before the start URL is returned, because the callback
        // URL carries only the code and not the server.
        sessionStorage.savePendingSsoBaseUrl(config.baseUrl)
        authEndpoints.ssoStart(config.baseUrl)
    }

    override suspend fun completeSsoLogin(callbackUrl: String): Result<AuthSession> = authResult {
        val callback = authEndpoints.parseSsoCallback(callbackUrl).getOrThrow()
        // Lookup order is the pending SSO URL, then the stored base URL; if neither exists the
        // login fails.
        val baseUrl = sessionStorage.getPendingSsoBaseUrl()
            ?: sessionStorage.getBaseUrl()
            ?: throw AuthException("SSO server is missing. Start SSO login again.")
        authApi.ssoExchange(
            url = authEndpoints.ssoExchange(baseUrl),
            request = SsoExchangeRequest(
                code = callback.code,
                deviceName = deviceInfo.deviceName
            )
        ).saveAuthSession(baseUrl)
    }

    override suspend fun logout(): Result<Unit> {
        return try {
            // With no stored session, no request is sent and the result is still success.
            sessionStorage.getSession()?.let { session ->
                authApi.logout(
                    url = authEndpoints.logout(session.serverBaseUrl),
                    bearerToken = session.tokens.authorizationHeader,
                    request = LogoutRequest(refreshToken = session.tokens.refreshToken)
                )
            }
            Result.success(Unit)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, but the finally block still clears
            // the session.
            throw exception
        } catch (exception: Exception) {
            Result.failure(
                AuthException(
                    message = "Logged out locally, but server logout failed",
                    cause = exception
                )
            )
        } finally {
            // The local session is cleared on success, on server failure and on cancellation, so
            // logout always ends signed out locally.
            sessionStorage.clearSession()
        }
    }

    override fun getCurrentSession(): AuthSession? {
        return sessionStorage.getSession()
    }

    override fun getSavedServerUrl(): String? {
        // The stored base URL is checked before the pending SSO URL, the reverse of the order in
        // completeSsoLogin.
        return sessionStorage.getBaseUrl()
            ?: sessionStorage.getPendingSsoBaseUrl()
    }

    private fun Response<LoginResponse>.saveAuthSession(baseUrl: String): AuthSession {
        // A non-2xx response becomes an AuthException with the message from errorParser.
        if (!isSuccessful) {
            throw AuthException(errorParser.messageFrom(this))
        }

        // A successful response with no body is still treated as an error.
        val body = body() ?: throw AuthException("Auth response is empty")
        val session = body.toDomainSession(
            serverBaseUrl = baseUrl,
            receivedAtEpochSeconds = nowEpochSeconds()
        )
        // The session is stored before it is returned, so getCurrentSession returns it right away.
        sessionStorage.saveSession(session)
        return session
    }

    private suspend fun <T> authResult(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (exception: CancellationException) {
            // Only cancellation escapes; every other Exception becomes Result.failure.
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Integer division drops the milliseconds, for example 12_345_678 ms becomes 12_345 s.
     */
    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1000
}
