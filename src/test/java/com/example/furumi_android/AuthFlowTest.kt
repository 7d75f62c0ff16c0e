/*
 * Robolectric tests that run MainActivity and drive its sign-in screens through the Compose test
 * rule against the local server that the StandIns rule starts. Afterwards they check the session
 * and saved server URL held by the app's auth repository. Each test builds its own activity, waits
 * for text that marks the sign-in screen or the player (the Profile button), and then inspects
 * repository state. followSsoRedirect and refresh talk to the server directly over OkHttp, not
 * through the app, to finish the SSO round trip and to test whether a refresh token is still
 * accepted.
 */
package com.example.furumi_android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    /**
     * baseUrl is lateinit and only set in before(), so read it only inside test methods.
     */
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Getters, so each access asks for the application and its repository anew.
     */
    private val app get() = ApplicationProvider.getApplicationContext<FurumiApplication>()
    private val authRepository get() = app.component.authRepository()

    @Test
    fun passwordSignInOpensThePlayerAndStoresTheSessionEncrypted() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.signInWithPassword(standIns.baseUrl)

        val session = authRepository.getCurrentSession()!!
        assertEquals(standIns.baseUrl, session.serverBaseUrl)
        assertEquals("Demo Listener", session.user.name)
        // Mode 0 is Context.MODE_PRIVATE.
        val stored = app.getSharedPreferences("auth_session", 0).all
        assertTrue(stored.isNotEmpty())
        // Checks that no stored key mentions "token" and no stored value contains the raw access
        // token.
        assertTrue(stored.none { (key, value) -> "token" in key || session.tokens.accessToken in value.toString() })
    }

    @Test
    fun signInMistakesAreShown() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Server URL").performTextReplacement(standIns.baseUrl)
        compose.onNodeWithText("Sign in with password").performClick()
        // With both credentials empty, the password message is the one expected.
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("Password is required").assertExists()

        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("Username is required").assertExists()

        compose.onNodeWithText("Username or email").performTextInput("demo")
        // A URL with a query string is rejected with its own message once both credentials are
        // filled.
        compose.onNodeWithText("Server URL").performTextReplacement("https://music.example/?q=1")
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("Server URL must not contain query or fragment").assertExists()

        compose.onNodeWithText("Server URL").performTextReplacement(standIns.baseUrl)
        compose.onNodeWithText("Sign in").performClick()
        // A well-formed form reaches the server, which rejects the wrong password, and no session
        // is stored.
        compose.waitForText("Invalid username or password")
        assertNull(authRepository.getCurrentSession())
    }

    @Test
    fun ssoOpensTheStartPageAndTheCallbackSignsIn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Server URL").performTextReplacement(standIns.baseUrl)
        compose.onNodeWithText("Continue with SSO").performClick()
        // Waits up to 5 s for the app to start an activity for the SSO start page.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val customTab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, customTab.action)
        assertEquals("${standIns.baseUrl}/auth/mobile/oidc/start?redirect_uri=furumi%3A%2F%2Fauth%2Fcallback", customTab.dataString)

        // The running activity gets the redirect as a new intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, followSsoRedirect(customTab.data!!)))
        compose.waitForText("Profile", contentDescription = true)
        assertEquals(standIns.baseUrl, authRepository.getCurrentSession()!!.serverBaseUrl)
    }

    @Test
    fun ssoCallbackAsTheLaunchIntentSignsInAndAnErrorIsShown() {
        // The SSO flow is started through the repository, so the activity can be launched with the
        // callback already in its intent.
        runBlocking { authRepository.createSsoAuthorizationUrl(standIns.baseUrl) }
        val start = Uri.parse("${standIns.baseUrl}/auth/mobile/oidc/start?redirect_uri=furumi%3A%2F%2Fauth%2Fcallback")
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, followSsoRedirect(start))).setup()
        compose.waitForText("Profile", contentDescription = true)

        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Continue with SSO")
        // A fresh activity whose launch intent carries an error callback must show the error on
        // the sign-in screen.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("furumi://auth/callback?error=access_denied"))).setup()
        compose.waitForText("SSO error: access_denied")
    }

    @Test
    fun aStoredSessionOpensThePlayerAndLogoutKeepsTheServerUrl() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.signInWithPassword(standIns.baseUrl)
        val tokens = authRepository.getCurrentSession()!!.tokens
        // The first activity is fully destroyed, so the second can only find the session in
        // storage.
        first.pause().stop().destroy()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("Profile", contentDescription = true)
        // No SSO button means the sign-in screen was skipped.
        compose.onNodeWithText("Continue with SSO").assertDoesNotExist()

        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Continue with SSO")
        compose.onNodeWithText(standIns.baseUrl).assertExists()
        assertNull(authRepository.getCurrentSession())
        assertEquals(standIns.baseUrl, authRepository.getSavedServerUrl())
        // The server revoked the refresh token of the session that logged out.
        assertEquals(401, refresh(tokens.refreshToken))
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.signInWithPassword(standIns.baseUrl)
        val before = authRepository.getCurrentSession()!!.tokens

        // The player polls its devices every 750 ms: the first poll after the expiry gets a 401.
        standIns.server.expireAccessTokens()
        compose.waitUntilClocked { authRepository.getCurrentSession()?.tokens?.accessToken != before.accessToken }
        val after = authRepository.getCurrentSession()!!.tokens
        // Refresh hands out a new refresh token, and the next line checks that the old one is now
        // refused.
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertEquals(401, refresh(before.refreshToken))

        // After this, refreshing fails, and the app must drop the session but keep the server URL.
        standIns.server.revokeSessions()
        compose.waitUntilClocked { authRepository.getCurrentSession() == null }
        assertEquals(standIns.baseUrl, authRepository.getSavedServerUrl())
    }

    /** Follows the stand-in's SSO start page to the furumi:// redirect it answers with. */
    private fun followSsoRedirect(start: Uri): Uri {
        // Redirects are not followed, so the redirect response itself comes back with its Location
        // header.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        client.newCall(Request.Builder().url(start.toString()).build()).execute().use { response ->
            return Uri.parse(response.header("Location")!!)
        }
    }

    private fun refresh(refreshToken: String): Int {
        val body = """{"refresh_token":"$refreshToken"}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${standIns.baseUrl}/api/auth/refresh").post(body).build()
        // Only the status code is returned, so 401 means the server refused the token; a new
        // client is used, separate from the app's.
        return OkHttpClient().newCall(request).execute().use { it.code }
    }
}
