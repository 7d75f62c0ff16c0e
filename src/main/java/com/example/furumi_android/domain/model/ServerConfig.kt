/*
 * Validates user-entered server addresses and builds ServerConfig values from them. Both factories
 * pass the input through normalizeBaseUrl first and hand back its failure unchanged. credentials
 * also requires a non-blank trimmed login, while sso leaves login empty. Errors come back as
 * Result failures carrying user-facing messages rather than being thrown.
 */
package com.example.furumi_android.domain.model

import java.net.URI
import java.util.Locale

/** Saved server endpoint. [login] is empty for SSO configurations. */
data class ServerConfig(
    val baseUrl: String,
    val login: String = "",
) {
    /** Always the normalized server base URL. */
    val url: String
        get() = baseUrl

    companion object {
        fun credentials(serverUrl: String, login: String): Result<ServerConfig> {
            val baseUrl = normalizeBaseUrl(serverUrl).getOrElse { return Result.failure(it) }
            val cleanLogin = login.trim()
            if (cleanLogin.isBlank()) {
                return Result.failure(IllegalArgumentException("Username is required"))
            }
            return Result.success(ServerConfig(baseUrl = baseUrl, login = cleanLogin))
        }

        fun sso(serverUrl: String): Result<ServerConfig> =
            normalizeBaseUrl(serverUrl).map { baseUrl -> ServerConfig(baseUrl = baseUrl) }

        /**
         * Accepts user-entered server URLs such as `example.com`, `example.com/api`,
         * or `https://example.com/furumi-api`, and returns an absolute origin plus path.
         */
        fun normalizeBaseUrl(rawUrl: String): Result<String> {
            // Trailing slashes are dropped first, so "example.com/" and "example.com" normalize to
            // the same value.
            val trimmed = rawUrl.trim().trimEnd('/')
            if (trimmed.isBlank()) {
                return Result.failure(IllegalArgumentException("Server URL is required"))
            }

            val withScheme = if (hasScheme(trimmed)) trimmed else "https://$trimmed"
            // The URI constructor throws on malformed syntax, which is mapped to a generic
            // validation message.
            val uri = runCatching { URI(withScheme) }.getOrElse {
                return Result.failure(IllegalArgumentException("Enter a valid server URL"))
            }

            val scheme = uri.scheme?.lowercase(Locale.US)
            val rawAuthority = uri.rawAuthority
            val host = uri.host
            if (scheme != "http" && scheme != "https") {
                return Result.failure(IllegalArgumentException("Server URL must start with http:// or https://"))
            }
            if (rawAuthority.isNullOrBlank() || host.isNullOrBlank()) {
                return Result.failure(IllegalArgumentException("Enter a valid server URL"))
            }
            if (uri.userInfo != null) {
                return Result.failure(IllegalArgumentException("Server URL must not contain user info"))
            }
            if (uri.rawQuery != null || uri.rawFragment != null) {
                return Result.failure(IllegalArgumentException("Server URL must not contain query or fragment"))
            }

            // A path of "/" or none adds nothing, and trailing slashes are removed from any other
            // path.
            val path = uri.rawPath
                ?.takeIf { it != "/" }
                ?.trimEnd('/')
                .orEmpty()

            return Result.success("$scheme://${rawAuthority.lowercase(Locale.US)}$path")
        }

        private fun hasScheme(url: String): Boolean =
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true)
    }
}
