/*
 * Turns a failed Retrofit response into one message string, preferring the error field of the JSON
 * body.
 */
package com.example.furumi_android.data.remote

import com.example.furumi_android.data.remote.model.ErrorResponse
import com.squareup.moshi.Moshi
import javax.inject.Inject
import retrofit2.Response

/**
 * Extrahiert Fehlermeldungen aus Authentifizierungsantworten; ohne verwertbare
 * Meldung wird auf Statuscode und gekürzten Rohkörper zurückgegriffen.
 */
class AuthApiErrorParser @Inject constructor(
    moshi: Moshi
) {
    private val errorAdapter = moshi.adapter(ErrorResponse::class.java)

    fun messageFrom(response: Response<*>): String {
        val code = response.code()
        // string() consumes the error body, so calling this method a second time on the same
        // response cannot read the body again.
        val raw = response.errorBody()?.string()
        if (raw.isNullOrBlank()) {
            return "Server error $code"
        }

        val apiMessage = runCatching { errorAdapter.fromJson(raw)?.error }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }

        // For example, status 502 with an HTML page yields "Server error 502: " followed by the
        // first 160 characters of the page.
        return apiMessage ?: "Server error $code: ${raw.take(MAX_ERROR_PREVIEW_LENGTH)}"
    }

    companion object {
        private const val MAX_ERROR_PREVIEW_LENGTH = 160
    }
}
