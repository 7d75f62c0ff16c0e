/*
 * Declares the Retrofit POST calls for password login, SSO code exchange, token refresh and
 * logout, each sending its request object as the body to an absolute @Url and asking for JSON
 * back.
 */
package com.example.furumi_android.data.remote.api

import com.example.furumi_android.data.remote.model.LoginRequest
import com.example.furumi_android.data.remote.model.LoginResponse
import com.example.furumi_android.data.remote.model.LogoutRequest
import com.example.furumi_android.data.remote.model.LogoutResponse
import com.example.furumi_android.data.remote.model.RefreshRequest
import com.example.furumi_android.data.remote.model.SsoExchangeRequest
import com.example.furumi_android.data.remote.model.TokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Auth endpoints — every method takes the FULL URL (already prefixed with the
 * server base by the call-site, e.g. via [com.example.furumi_android.data.remote.AuthEndpoints]).
 *
 * `logout` additionally attaches an `Authorization` header.
 */
interface AuthApi {

    /**
     * A non-2xx reply, such as rejected credentials, arrives as an unsuccessful Response rather
     * than an exception; only transport failures throw out of the suspend call.
     */
    @Headers("Accept: application/json")
    @POST
    suspend fun login(@Url url: String, @Body request: LoginRequest): Response<LoginResponse>

    /**
     * Answers with the same LoginResponse type as login, so both sign-in routes yield the same
     * model.
     */
    @Headers("Accept: application/json")
    @POST
    suspend fun ssoExchange(
        @Url url: String,
        @Body request: SsoExchangeRequest
    ): Response<LoginResponse>

    /**
     * Answers with TokenResponse, not LoginResponse.
     */
    @Headers("Accept: application/json")
    @POST
    suspend fun refresh(
        @Url url: String,
        @Body request: RefreshRequest
    ): Response<TokenResponse>

    /**
     * The only call here with an Authorization header; Retrofit sends bearerToken exactly as
     * passed, so any scheme prefix such as 'Bearer ' must already be part of the string.
     */
    @Headers("Accept: application/json")
    @POST
    suspend fun logout(
        @Url url: String,
        @Header("Authorization") bearerToken: String,
        @Body request: LogoutRequest
    ): Response<LogoutResponse>
}
