/*
 * Rewrites every outgoing request to carry the app User-Agent. It then attaches the stored
 * Authorization header unless the caller already set one, the path is login or refresh, or no
 * tokens are stored.
 */
package com.example.furumi_android.data.remote

import com.example.furumi_android.data.local.AuthSessionStorage
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fügt API-Anfragen den User-Agent und, falls vorhanden, das gespeicherte
 * Zugangstoken hinzu. Die Tokens werden bei jeder Anfrage aus dem
 * verschlüsselten Speicher gelesen.
 */
class AccessTokenInterceptor @Inject constructor(
    private val sessionStorage: AuthSessionStorage,
    private val authEndpoints: AuthEndpoints,
    private val appClientInfo: AppClientInfo
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // header() replaces any User-Agent set by the caller instead of adding a second one.
        val userAgentRequest = originalRequest.newBuilder()
            .header(HEADER_USER_AGENT, appClientInfo.userAgent)
            .build()

        // Leaving an existing header alone lets the retry built by AuthAuthenticator keep the
        // header it chose, and keeps the stored token off the login and refresh calls.
        if (
            userAgentRequest.header(HEADER_AUTHORIZATION) != null ||
            authEndpoints.isLoginOrRefreshPath(userAgentRequest.url.encodedPath)
        ) {
            return chain.proceed(userAgentRequest)
        }

        val tokens = sessionStorage.getTokens() ?: return chain.proceed(userAgentRequest)
        val authenticatedRequest = userAgentRequest.newBuilder()
            .header(HEADER_AUTHORIZATION, tokens.authorizationHeader)
            .build()
        return chain.proceed(authenticatedRequest)
    }

    companion object {
        const val HEADER_USER_AGENT = "User-Agent"
        const val HEADER_AUTHORIZATION = "Authorization"
    }
}
