/*
 * OkHttp calls authenticate after a 401 and expects either a retry request with a new
 * Authorization header or null to give up. Requests without an Authorization header, login and
 * refresh calls, and a second failure in a row are never retried. Under the lock, the stored
 * tokens are compared with the failed header, so only the first thread refreshes and later threads
 * reuse its result. A failed refresh clears the stored session, which AccessTokenInterceptor then
 * treats as having no tokens.
 */
package com.example.furumi_android.data.remote

import com.example.furumi_android.data.local.AuthSessionStorage
import com.example.furumi_android.data.remote.api.AuthApi
import com.example.furumi_android.data.remote.model.RefreshRequest
import com.example.furumi_android.data.remote.model.toDomain
import com.example.furumi_android.domain.model.AuthTokens
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Erneuert abgelaufene Zugangstoken höchstens einmal pro Anfrage. Eine Sperre verhindert, dass
 * mehrere parallele 401-Antworten denselben Refresh-Token mehrfach verwenden.
 */
class AuthAuthenticator @Inject constructor(
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val authApiLazy: dagger.Lazy<AuthApi>
) : Authenticator {

    private val refreshLock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // The first 401 counts as 1 and is retried. If the retry also gets a 401, its
        // priorResponse raises the count to 2, so each request gets at most one retry.
        if (responseCount(response) >= MAX_AUTH_ATTEMPTS) {
            return null
        }

        if (authEndpoints.isLoginOrRefreshPath(response.request.url.encodedPath)) {
            return null
        }

        val failedAuthorization = response.request.header(AccessTokenInterceptor.HEADER_AUTHORIZATION)
            ?: return null

        synchronized(refreshLock) {
            val currentTokens = sessionStorage.getTokens() ?: return null

            // A different stored header means another thread refreshed after this request was
            // sent, so the new token is reused without spending the refresh token again.
            if (failedAuthorization != currentTokens.authorizationHeader) {
                return withAuthorization(response, currentTokens.authorizationHeader)
            }

            val baseUrl = sessionStorage.getBaseUrl() ?: return null
            // Authenticator is synchronous, so the suspend refresh call blocks this OkHttp thread
            // while the lock is held.
            val refreshedTokens = runBlocking {
                refreshTokens(
                    baseUrl = baseUrl,
                    refreshToken = currentTokens.refreshToken
                )
            }

            if (refreshedTokens == null) {
                sessionStorage.clearSession()
                return null
            }

            sessionStorage.saveTokens(refreshedTokens)
            return withAuthorization(response, refreshedTokens.authorizationHeader)
        }
    }

    /**
     * Any thrown exception, non-2xx status or empty body yields null.
     */
    private suspend fun refreshTokens(
        baseUrl: String,
        refreshToken: String
    ): AuthTokens? {
        val refreshResponse = runCatching {
            authApiLazy.get().refresh(
                authEndpoints.refresh(baseUrl),
                RefreshRequest(refreshToken)
            )
        }.getOrNull()

        if (refreshResponse?.isSuccessful != true) {
            return null
        }

        return refreshResponse.body()?.toDomain(nowEpochSeconds())
    }

    private fun withAuthorization(
        response: Response,
        authorizationHeader: String
    ): Request {
        return response.request.newBuilder()
            .header(AccessTokenInterceptor.HEADER_AUTHORIZATION, authorizationHeader)
            .build()
    }

    private fun responseCount(response: Response): Int {
        var count = 1
        var priorResponse = response.priorResponse
        while (priorResponse != null) {
            count += 1
            priorResponse = priorResponse.priorResponse
        }
        return count
    }

    private fun nowEpochSeconds(): Long =
        System.currentTimeMillis() / 1000L

    companion object {
        private const val MAX_AUTH_ATTEMPTS = 2
    }
}
