/*
 * Persists one signed-in server session in EncryptedSharedPreferences, with preference names and
 * values encrypted under a master key. Writes come in three forms: a full session write, a
 * token-only update used after a refresh, and a pending SSO base URL that a full session write
 * discards. Reads rebuild an AuthSession only when the base URL, decodable user JSON and both
 * token strings are all present; otherwise they return null. The two reset paths differ: clear
 * wipes every entry, while clearSession keeps the base URL so the chosen server survives a
 * sign-out.
 */
package com.example.furumi_android.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.furumi_android.domain.model.AuthSession
import com.example.furumi_android.domain.model.AuthTokens
import com.example.furumi_android.domain.model.User
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Verschlüsselter Speicher für die Serversitzung.
 *
 * saveSession schreibt Basis-URL, User-Daten und Tokens in einem einzigen Edit.
 */
class AuthSessionStorage(
    context: Context,
    moshi: Moshi
) {
    /**
     * AES256_GCM master key, which EncryptedSharedPreferences uses to wrap the keysets that
     * encrypt this file's names and values.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Names are encrypted deterministically with AES256_SIV, so the same KEY_ constant always
     * finds its entry again; values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java)

    fun saveSession(session: AuthSession) {
        prefs.edit()
            .putString(KEY_BASE_URL, session.serverBaseUrl)
            .putString(KEY_ACCESS_TOKEN, session.tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.tokens.refreshToken)
            .putString(KEY_TOKEN_TYPE, session.tokens.tokenType)
            .putInt(KEY_EXPIRES_IN_SECONDS, session.tokens.expiresInSeconds)
            .putLong(KEY_EXPIRES_AT_EPOCH_SECONDS, session.tokens.expiresAtEpochSeconds)
            .putString(KEY_USER_DATA, userAdapter.toJson(session.user))
            .remove(KEY_PENDING_SSO_BASE_URL)
            .apply()
    }

    /**
     * Overwrites only the token fields and leaves the base URL, user data and any pending SSO URL
     * untouched.
     */
    fun saveTokens(tokens: AuthTokens) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            .putString(KEY_TOKEN_TYPE, tokens.tokenType)
            .putInt(KEY_EXPIRES_IN_SECONDS, tokens.expiresInSeconds)
            .putLong(KEY_EXPIRES_AT_EPOCH_SECONDS, tokens.expiresAtEpochSeconds)
            .apply()
    }

    fun savePendingSsoBaseUrl(baseUrl: String) {
        prefs.edit()
            .putString(KEY_PENDING_SSO_BASE_URL, baseUrl)
            .apply()
    }

    fun getPendingSsoBaseUrl(): String? =
        prefs.getString(KEY_PENDING_SSO_BASE_URL, null)

    fun getBaseUrl(): String? =
        prefs.getString(KEY_BASE_URL, null)

    /**
     * Returns null as soon as any part is missing, so a store whose tokens were removed by
     * clearSession reads as signed out even though the base URL remains.
     */
    fun getSession(): AuthSession? {
        val baseUrl = getBaseUrl() ?: return null
        val user = getUser() ?: return null
        val tokens = getTokens() ?: return null
        return AuthSession(baseUrl, user, tokens)
    }

    /**
     * Both token strings are required. Missing metadata falls back to the default token type and
     * to zero for both expiry values, so tokens stored without an expiry read as
     * expiresAtEpochSeconds 0.
     */
    fun getTokens(): AuthTokens? {
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return null
        return AuthTokens(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = prefs.getString(KEY_TOKEN_TYPE, AuthTokens.DEFAULT_TOKEN_TYPE) ?: AuthTokens.DEFAULT_TOKEN_TYPE,
            expiresInSeconds = prefs.getInt(KEY_EXPIRES_IN_SECONDS, 0),
            expiresAtEpochSeconds = prefs.getLong(KEY_EXPIRES_AT_EPOCH_SECONDS, 0L)
        )
    }

    /**
     * Undecodable JSON yields null instead of throwing, which in turn makes getSession report no
     * session.
     */
    private fun getUser(): User? {
        val json = prefs.getString(KEY_USER_DATA, null) ?: return null
        return runCatching { userAdapter.fromJson(json) }.getOrNull()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Removes every session entry except KEY_BASE_URL. Afterwards getBaseUrl still returns the
     * last server, while getSession and getTokens return null.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_TYPE)
            .remove(KEY_EXPIRES_IN_SECONDS)
            .remove(KEY_EXPIRES_AT_EPOCH_SECONDS)
            .remove(KEY_PENDING_SSO_BASE_URL)
            .remove(KEY_USER_DATA)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "auth_session"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_EXPIRES_IN_SECONDS = "expires_in_seconds"
        private const val KEY_EXPIRES_AT_EPOCH_SECONDS = "expires_at_epoch_seconds"
        private const val KEY_PENDING_SSO_BASE_URL = "pending_sso_base_url"
        private const val KEY_USER_DATA = "user_data"
    }
}
