/*
 * Checks the sign-in rules one at a time, without a running app: server URL and credential
 * normalising, SSO callback parsing, error message extraction, the access token interceptor and
 * the authenticator. Before each test a session is saved, so the interceptor and the authenticator
 * find the access token "access-1" in storage. The HTTP tests chain their interceptors on a plain
 * OkHttpClient. A last lambda interceptor records each request and answers 200 through okResponse,
 * so no request leaves the process.
 */
package com.example.furumi_android

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.data.local.AuthSessionStorage
import com.example.furumi_android.data.remote.AccessTokenInterceptor
import com.example.furumi_android.data.remote.AppClientInfo
import com.example.furumi_android.data.remote.AuthApiErrorParser
import com.example.furumi_android.data.remote.AuthAuthenticator
import com.example.furumi_android.data.remote.AuthEndpoints
import com.example.furumi_android.di.StorageModule
import com.example.furumi_android.domain.model.AuthSession
import com.example.furumi_android.domain.model.AuthTokens
import com.example.furumi_android.domain.model.ServerConfig
import com.example.furumi_android.domain.model.User
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    /**
     * One instance serves the SSO test, the interceptor and the authenticator, so all three apply
     * the same path rules.
     */
    private val endpoints = AuthEndpoints()
    private lateinit var storage: AuthSessionStorage

    /**
     * Runs before every test, so each test starts from the same stored session: access token
     * access-1, refresh token refresh-1, type Bearer, 3600.
     */
    @Before
    fun storeASession() {
        // Called before the storage object is built on the next line.
        AndroidKeyStoreStandIn.install()
        storage = AuthSessionStorage(ApplicationProvider.getApplicationContext(), StorageModule.provideMoshi())
        storage.saveSession(
            AuthSession("https://music.example", User(1, "Demo", "user"), AuthTokens("access-1", "refresh-1", "Bearer", 3600)),
        )
    }

    @Test
    fun serverUrlsAreNormalisedOrRejected() {
        assertEquals("https://music.example", ServerConfig.normalizeBaseUrl("  Music.Example/ ").getOrThrow())
        // An explicit http scheme, a port and a path are kept, and only the trailing slash is
        // removed.
        assertEquals("http://10.0.0.2:8080/furumi-api", ServerConfig.normalizeBaseUrl("http://10.0.0.2:8080/furumi-api/").getOrThrow())
        // Each rejected input must give exactly this message. The URL is passed as the assertion
        // message, so a failure names the input that broke.
        mapOf(
            " " to "Server URL is required",
            "https://user@music.example" to "Server URL must not contain user info",
            "https://music.example/#top" to "Server URL must not contain query or fragment",
            "https://music example" to "Enter a valid server URL",
        ).forEach { (url, message) -> assertEquals(url, message, ServerConfig.normalizeBaseUrl(url).exceptionOrNull()?.message) }
        // The URL is normalised as above and the username is trimmed: " demo " becomes "demo".
        assertEquals(ServerConfig("https://music.example", "demo"), ServerConfig.credentials("music.example", " demo ").getOrThrow())
        // A username that is blank after trimming fails even though the URL is valid.
        assertEquals("Username is required", ServerConfig.credentials("music.example", " ").exceptionOrNull()?.message)
    }

    @Test
    fun ssoCallbacksAreParsed() {
        assertEquals("abc", endpoints.parseSsoCallback("furumi://auth/callback?code=abc").getOrThrow().code)
        // An error parameter wins even when a code is present. %20 decodes to a blank code, which
        // counts as missing. A trailing slash or another scheme is rejected as an unexpected
        // callback.
        mapOf(
            "furumi://auth/callback?error=access_denied&code=abc" to "SSO error: access_denied",
            "furumi://auth/callback?code=%20" to "SSO callback does not contain an authorization code",
            "furumi://auth/callback/?code=abc" to "Unexpected SSO callback",
            "https://auth/callback?code=abc" to "Unexpected SSO callback",
        ).forEach { (url, message) -> assertEquals(url, message, endpoints.parseSsoCallback(url).exceptionOrNull()?.message) }
    }

    @Test
    fun errorMessagesComeFromTheBodyOrTheStatus() {
        val parser = AuthApiErrorParser(StorageModule.provideMoshi())
        // Wraps the raw body in a Retrofit error response with the given status, which is the form
        // the parser receives.
        fun messageFor(code: Int, body: String) = parser.messageFrom(retrofit2.Response.error<Unit>(code, body.toResponseBody()))
        // A non-blank "error" field in a JSON body becomes the message as it stands.
        assertEquals("Invalid username or password", messageFor(401, """{"error":"Invalid username or password"}"""))
        // An empty body leaves only the status in the message.
        assertEquals("Server error 500", messageFor(500, ""))
        val page = "<html>" + "x".repeat(300)
        // A non-JSON body is appended after the status, cut to 160 characters. The page is 306
        // characters long, so only its first 160 show.
        assertEquals("Server error 502: ${page.take(160)}", messageFor(502, page))
        // A blank "error" field is not used, so the status and the raw body are shown instead.
        assertEquals("Server error 400: {\"error\":\" \"}", messageFor(400, """{"error":" "}"""))
    }

    @Test
    fun theInterceptorAddsTheStoredTokenExceptToSignInCalls() {
        // Collects requests as they reach the last interceptor, which is after
        // AccessTokenInterceptor has changed them.
        val sent = mutableListOf<Request>()
        // Interceptors run in the order they are added. The token interceptor therefore acts
        // first, and the recording lambda sees its output and answers without any network call.
        val client = OkHttpClient.Builder()
            .addInterceptor(AccessTokenInterceptor(storage, endpoints, AppClientInfo()))
            .addInterceptor { chain -> sent += chain.request(); okResponse(chain.request()) }
            .build()
        // Three cases: an ordinary API call, the password sign-in call, and a call that already
        // carries its own Authorization header.
        listOf(
            Request.Builder().url("https://music.example/api/player/likes"),
            Request.Builder().url("https://music.example/api/auth/password"),
            Request.Builder().url("https://music.example/api/auth/logout").header("Authorization", "Bearer other"),
        ).forEach { client.newCall(it.build()).execute().close() }

        // The stored token is added to the API call, none is added to the sign-in call, and a
        // header already present is left as it is.
        assertEquals(listOf("Bearer access-1", null, "Bearer other"), sent.map { it.header("Authorization") })
        // Every request gets the same User-Agent, the sign-in call included.
        assertEquals(List(3) { "FurumiAndroid/1.0 Android Mobile" }, sent.map { it.header("User-Agent") })
    }

    @Test
    fun theAuthenticatorRetriesOnlyWhatARefreshCanMend() {
        // The refresh lambda throws, so any case that tried a refresh would fail the test. Every
        // case below must be settled from storage alone.
        val authenticator = AuthAuthenticator(storage, endpoints) { error("no refresh expected") }
        // Builds a 401 whose request carries the given Authorization header, or none when it is
        // null, and an optional earlier response.
        fun unauthorized(url: String, authorization: String?, prior: Response? = null): Response {
            val request = Request.Builder().url(url).apply { authorization?.let { header("Authorization", it) } }.build()
            return okResponse(request).newBuilder().code(401).priorResponse(prior).build()
        }
        // OkHttp rejects a prior response that still has a body, so the body is removed before
        // this response is used as one.
        val first = unauthorized("https://music.example/api/player/likes", "Bearer access-1").newBuilder().body(null).build()

        // A 401 that already has a prior response is a retry that failed again, so the answer is
        // null and the request is not retried.
        assertNull(authenticator.authenticate(null, unauthorized("https://music.example/api/player/likes", "Bearer access-1", first)))
        // A 401 from the refresh endpoint itself is never retried.
        assertNull(authenticator.authenticate(null, unauthorized("https://music.example/api/auth/refresh", "Bearer access-1")))
        // A request that was sent without a token is not retried.
        assertNull(authenticator.authenticate(null, unauthorized("https://music.example/api/player/likes", null)))
        // Another request refreshed meanwhile: this one retries with the newer token, without a refresh of its own.
        val retried = authenticator.authenticate(null, unauthorized("https://music.example/api/player/likes", "Bearer access-0"))
        // The request carried access-0 while storage holds access-1, so the retry uses the stored
        // token.
        assertEquals("Bearer access-1", retried?.header("Authorization"))
    }

    /**
     * The smallest response OkHttp's builder accepts: a request, a protocol, a code, a message and
     * an empty body.
     */
    private fun okResponse(request: Request): Response = Response.Builder()
        .request(request)
        .protocol(Protocol.HTTP_1_1)
        .code(200)
        .message("OK")
        .body("".toResponseBody())
        .build()
}
