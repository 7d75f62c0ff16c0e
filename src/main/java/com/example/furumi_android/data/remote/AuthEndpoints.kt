package com.example.furumi_android.data.remote

import android.net.Uri
import com.example.furumi_android.domain.model.AuthException
import javax.inject.Inject

/**
 * Builds the auth endpoint URLs. All paths are appended to the given base URL.
 */
class AuthEndpoints @Inject constructor() {

    // --- password ---

    fun passwordLogin(baseUrl: String): String = "$baseUrl$PASSWORD_LOGIN_PATH"

    // --- sso ---

    fun ssoStart(baseUrl: String): String {
        // appendQueryParameter percent-encodes the redirect URI, so its "://" and "/" reach the
        // server escaped. The value must match what parseSsoCallback accepts, or every redirect is
        // rejected.
        val base = "$baseUrl$SSO_START_PATH"
        return Uri.parse(base).buildUpon()
            .appendQueryParameter("redirect_uri", SSO_REDIRECT_URI)
            .build().toString()
    }

    fun ssoExchange(baseUrl: String): String = "$baseUrl$SSO_EXCHANGE_PATH"

    // --- refresh + logout ---

    fun refresh(baseUrl: String): String = "$baseUrl$REFRESH_PATH"

    fun logout(baseUrl: String): String = "$baseUrl$LOGOUT_PATH"

    // --- callback parsing ---

    /**
     * Parse the furumi:// SSO callback redirect and extract the one-time code.
     *
     * Accepts `furumi://auth/callback?code=...` (success) or
     * `furumi://auth/callback?error=<code>` (error).
     *
     * @return [Result.success] with an [SsoCallback] holding the code, or
     *         [Result.failure] with [AuthException] describing why the
     *         callback is invalid.
     */
    fun parseSsoCallback(callbackUrl: String): Result<SsoCallback> {
        // Any exception from parsing becomes a failed Result instead of escaping to the caller.
        val uri = runCatching { Uri.parse(callbackUrl) }.getOrElse {
            return Result.failure(AuthException("Invalid SSO callback"))
        }

        // Validate scheme + host + path
        if (uri.scheme != SSO_REDIRECT_SCHEME ||
            uri.host != SSO_REDIRECT_HOST ||
            uri.path != SSO_REDIRECT_PATH
        ) {
            // Scheme, host and path must match exactly. A trailing slash ("/callback/") or a
            // different host fails here.
            return Result.failure(AuthException("Unexpected SSO callback"))
        }

        // Portal error query param
        val errorCode = uri.getQueryParameter("error")
        // The error is checked before the code, so a callback carrying both counts as a failure.
        // The error value goes into the message unchanged.
        if (errorCode != null) {
            return Result.failure(AuthException("SSO error: $errorCode"))
        }

        val code = uri.getQueryParameter("code")
        // An empty or whitespace-only "code=" is rejected the same as a missing one.
        if (code.isNullOrBlank()) {
            return Result.failure(AuthException("SSO callback does not contain an authorization code"))
        }

        return Result.success(SsoCallback(code))
    }

    /**
     * Returns true if the given path is one of the auth-flow endpoints
     * (password, sso/exchange, refresh).
     */
    fun isLoginOrRefreshPath(path: String): Boolean =
        path.endsWith(PASSWORD_LOGIN_PATH) ||
            path.endsWith(SSO_EXCHANGE_PATH) ||
            path.endsWith(REFRESH_PATH)

    companion object {
        // Paths start with "/" and are joined to the base by plain concatenation. A base ending in
        // "/" yields "//".
        private const val PASSWORD_LOGIN_PATH = "/api/auth/password"
        private const val SSO_START_PATH = "/auth/mobile/oidc/start"
        private const val SSO_EXCHANGE_PATH = "/api/auth/sso/exchange"
        private const val REFRESH_PATH = "/api/auth/refresh"
        private const val LOGOUT_PATH = "/api/auth/logout"
        private const val SSO_REDIRECT_HOST = "auth"
        private const val SSO_REDIRECT_PATH = "/callback"
        private const val SSO_REDIRECT_SCHEME = "furumi"

        const val SSO_REDIRECT_URI = "furumi://auth/callback"
    }
}
