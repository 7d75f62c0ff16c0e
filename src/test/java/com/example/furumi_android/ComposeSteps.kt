/*
 * Compose test steps shared by the flow tests. The waits move Robolectric's main-looper clock on
 * each check, so the app's timed work (polling, debounce) runs while a test waits.
 * signInWithPassword uses the sign-in screen as a user would and ends on the player screen.
 */
package com.example.furumi_android

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits until the condition holds. The main looper's clock only moves when a test moves it, so
 * each check lets it run on a little: the app's delays (polling, debounce) then pass as they would.
 */
fun ComposeTestRule.waitUntilClocked(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // waitUntil checks the lambda repeatedly until it holds or the timeout passes. Each check
    // moves the main clock by 50 ms, so a 300 ms delay passes after about six checks.
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
}

/** Waits until a node with this text (or content description) shows. */
fun ComposeTestRule.waitForText(text: String, contentDescription: Boolean = false, timeoutMs: Long = 10_000) {
    // Images and icon buttons are found by content description, everything else by text.
    val matcher = if (contentDescription) hasContentDescription(text) else hasText(text)
    waitUntilClocked(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}

/** Signs in through the sign-in screen as a user would, and waits for the player screen. */
fun ComposeTestRule.signInWithPassword(serverUrl: String, username: String = "demo", password: String = "demo-password") {
    // Replacement overwrites whatever the field already holds.
    onNodeWithText("Server URL").performTextReplacement(serverUrl)
    // The username and password fields are filled only after this choice is tapped.
    onNodeWithText("Sign in with password").performClick()
    onNodeWithText("Username or email").performTextInput(username)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
    waitForText("Profile", contentDescription = true)
}
