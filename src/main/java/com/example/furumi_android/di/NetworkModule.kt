/*
 * Declares how the HTTP stack is assembled. There is one OkHttpClient carrying the access-token
 * interceptor and the authenticator. Two Retrofit APIs are built on that client and Moshi. The
 * component also hands that same client to the image loader and the playback controller, so their
 * requests pass the same interceptor and authenticator.
 */
package com.example.furumi_android.di

import com.example.furumi_android.data.local.AuthSessionStorage
import com.example.furumi_android.data.remote.AccessTokenInterceptor
import com.example.furumi_android.data.remote.AppClientInfo
import com.example.furumi_android.data.remote.AuthAuthenticator
import com.example.furumi_android.data.remote.AuthEndpoints
import com.example.furumi_android.data.remote.api.AuthApi
import com.example.furumi_android.data.remote.api.PlayerApi
import com.squareup.moshi.Moshi
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Retrofit requires a base URL, but every API method takes the full URL of the signed-in
     * server, so this one is never called.
     */
    private const val UNUSED_BASE_URL = "https://server.example/"

    @Provides
    @Singleton
    fun provideAccessTokenInterceptor(
        sessionStorage: AuthSessionStorage,
        authEndpoints: AuthEndpoints,
        appClientInfo: AppClientInfo,
    ): AccessTokenInterceptor = AccessTokenInterceptor(sessionStorage, authEndpoints, appClientInfo)

    /**
     * Takes AuthApi as a Lazy, so building the authenticator does not first need the client that
     * AuthApi itself is built on.
     */
    @Provides
    @Singleton
    fun provideAuthAuthenticator(
        sessionStorage: AuthSessionStorage,
        authEndpoints: AuthEndpoints,
        authApiLazy: Lazy<AuthApi>,
    ): AuthAuthenticator = AuthAuthenticator(sessionStorage, authEndpoints, authApiLazy)

    /**
     * The interceptor runs on every call through this client. OkHttp asks the authenticator for a
     * retried request only when a reply comes back 401.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        accessTokenInterceptor: AccessTokenInterceptor,
        authAuthenticator: AuthAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(accessTokenInterceptor)
        .authenticator(authAuthenticator)
        .build()

    @Provides
    @Singleton
    fun provideAuthApi(okHttpClient: OkHttpClient, moshi: Moshi): AuthApi =
        retrofit(okHttpClient, moshi).create(AuthApi::class.java)

    @Provides
    @Singleton
    fun providePlayerApi(okHttpClient: OkHttpClient, moshi: Moshi): PlayerApi =
        retrofit(okHttpClient, moshi).create(PlayerApi::class.java)

    /**
     * Each API gets its own Retrofit instance, but both share the one client and the one Moshi.
     */
    private fun retrofit(okHttpClient: OkHttpClient, moshi: Moshi): Retrofit = Retrofit.Builder()
        .baseUrl(UNUSED_BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
