/*
 * Drives the whole app through its Compose screens under Robolectric, against the server that the
 * StandIns rule starts. That server is loaded with the library file plus 70 extra artists. Each
 * test builds MainActivity, signs in with a password and then checks one path through the UI:
 * global artist paging and retry, the Library tab, debounced search, artist and release navigation
 * with back, disc grouping and playback, and artwork. Expectations rest both on what the screen
 * shows and on the server's request log.
 */
package com.example.furumi_android

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import stubs.AudioOutputStandIn

@RunWith(AndroidJUnit4::class)
@Config(shadows = [AudioOutputStandIn::class])
class BrowseFlowTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the server is up before the activity
     * starts and is closed only after it.
     */
    @get:Rule(order = 0)
    val standIns = StandIns(libraryWithExtraArtists(70))

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Kept so the tests can press back through the activity's own back dispatcher.
     */
    private lateinit var activity: ComponentActivity

    private fun signIn() {
        // setup() moves the activity to the resumed state before the sign-in screen is used.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.signInWithPassword(standIns.baseUrl)
    }

    /**
     * Log entries read like "GET /api/player/search?q=ferry&limit=30", so a part of the path or
     * the query selects the entries.
     */
    private fun requests(part: String) = standIns.server.requestLog().filter { part in it }

    @Test
    fun globalArtistsArePagedAndRetriedAfterAnError() {
        // The first artists request fails, which brings up the error text and the Retry button.
        standIns.server.failNext("/api/player/artists")
        signIn()
        compose.waitForText("Could not load artists")
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Aurora Lines")
        // The first card shows its counts in the form "releases / tracks".
        compose.onNodeWithText("0 releases / 1 track").assertExists()

        // Scrolling to index 60 nears the end of the loaded list, which must start the request for
        // page 2.
        compose.onNode(hasScrollAction()).performScrollToIndex(60)
        compose.waitUntilClocked { requests("artists?page=2").isNotEmpty() }
        // Zulu artist 70 can only be reached once later pages have loaded.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Zulu artist 70"))
        compose.waitUntilClocked { requests("artists?page").size == 3 }
        // The log must hold the failed first page, its retry and page 2, and nothing more. For
        // example, "artists?page=2&..." is reduced to "page=2".
        assertEquals(listOf("page=1", "page=1", "page=2"), requests("artists?page").map { it.substringAfter('?').substringBefore('&') })
    }

    @Test
    fun libraryShowsYourPlaylistsAndYourArtists() {
        signIn()
        compose.onNodeWithText("Library").performClick()
        compose.waitForText("Morning Drive")
        compose.onNodeWithText("mixtape / Demo Listener / 2 tracks").assertExists()
        compose.onNodeWithText("Mika's Night Mix").assertExists()
        compose.waitForText("Velvet Static")
        compose.onNodeWithText("Aurora Lines").assertDoesNotExist()
        assertTrue(requests("mine=true").isNotEmpty())
    }

    @Test
    fun searchIsDebouncedAndFillsInArtistImagesFromTheirDetail() {
        // Without the global list, the search's artists have no cached image to borrow.
        standIns.server.failNext("/api/player/artists")
        signIn()
        compose.onNodeWithText("Search").performClick()
        // "fer" and then "ry" are typed before the debounce runs out, so only the full query is
        // sent.
        compose.onNodeWithText("Search artists and tracks").performTextInput("fer")
        compose.onNodeWithText("fer").performTextInput("ry")
        compose.waitForText("Night Ferry")
        compose.waitForText("Neon Harbor image", contentDescription = true)
        // Exactly one search request, for "ferry" with a limit of 30.
        assertEquals(listOf("GET /api/player/search?q=ferry&limit=30"), requests("/search"))
        // The found artist's detail is fetched to get its image.
        assertTrue(requests("GET /api/player/artists/101").isNotEmpty())

        // Clearing the field empties the results without sending another search.
        compose.onNodeWithText("ferry").performTextClearance()
        compose.waitUntilClocked { compose.onAllNodesWithText("Night Ferry").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, requests("/search").size)
    }

    @Test
    fun anArtistOpensItsReleasesAndTracksAndBackClosesOneLayerAtATime() {
        signIn()
        compose.waitForText("Neon Harbor")
        compose.onNodeWithText("Neon Harbor").performClick()
        compose.waitForText("Top tracks")
        compose.onNodeWithText("Featured on").assertExists()
        compose.onNodeWithText("Static Hearts").assertExists()
        compose.onNodeWithText("Play").performClick()
        // The first top track shows in its row and in the now-playing bar.
        compose.waitUntilClocked { compose.onAllNodesWithText("Low Tide Signal").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Harbor Lights").performScrollTo().performClick()
        compose.waitForText("2021 / album / 4 tracks")
        // The release's own tracks show once its detail has loaded.
        compose.waitForText("Tracks")
        // This release has one disc, so no disc heading shows.
        compose.onNodeWithText("Disc 1").assertDoesNotExist()

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Top tracks")
        activity.onBackPressedDispatcher.onBackPressed()
        // After the second back press the Global artists tab shows again.
        compose.waitForText("Global")
    }

    @Test
    fun aReleaseGroupsItsTracksByDiscAndPlays() {
        signIn()
        compose.waitForText("Aurora Lines")
        compose.onNodeWithText("Aurora Lines").performClick()
        compose.waitForText("Two Skies")
        compose.onNodeWithText("Two Skies").performScrollTo().performClick()
        compose.waitForText("Disc 2")
        compose.onNodeWithText("Disc 1").assertExists()
        // With the tracks grouped under Disc 1 and Disc 2, exactly two nodes read "1".
        assertEquals(2, compose.onAllNodesWithText("1").fetchSemanticsNodes().size)

        compose.onNodeWithText("Kites at Dawn").performScrollTo().performClick()
        // Tapping a track plays it, so its title shows twice.
        compose.waitUntilClocked { compose.onAllNodesWithText("Kites at Dawn").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Shuffle").performScrollTo().performClick()
        // Shuffle starts playback, so the control now offers Pause.
        compose.waitForText("Pause", contentDescription = true)
    }

    @Test
    fun aPlaylistShowsItsTracksAndPlays() {
        signIn()
        compose.onNodeWithText("Library").performClick()
        compose.waitForText("Morning Drive")
        compose.onNodeWithText("Morning Drive").performClick()
        compose.waitForText("Low Tide Signal")
        compose.onNodeWithText("Play").performClick()
        compose.waitUntilClocked { compose.onAllNodesWithText("Low Tide Signal").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun artworkLoadsWithTheSessionOrShowsItsPlaceholder() {
        signIn()
        compose.waitForText("Neon Harbor image", contentDescription = true)
        compose.onNodeWithText("A").assertExists()
        compose.onNodeWithContentDescription("Aurora Lines image").assertDoesNotExist()
        assertTrue(requests("GET /media/artists/101.png").isNotEmpty())
    }

    /** The stand-in's library plus [count] artists uploaded by the demo user, listed last, to page through. */
    private fun libraryWithExtraArtists(count: Int): String {
        // The path is resolved against the working directory of the test run.
        val library = File("stubs/library.json").readText()
        // Names are padded to two digits, so 1 becomes "Zulu artist 01" and 70 becomes "Zulu
        // artist 70". Ids run from 1001 to 1070.
        val extra = (1..count).joinToString(",") { """{"id": ${1000 + it}, "name": "Zulu artist ${"%02d".format(it)}", "image": null, "uploaded_by": 1}""" }
        val file = File.createTempFile("library", ".json").apply { deleteOnExit() }
        // The extra objects go before the first entry of the first "artists" array, followed by a
        // comma. This needs the file to contain that key, colon, space and bracket exactly as
        // written.
        file.writeText(library.replaceFirst("\"artists\": [", "\"artists\": [$extra,"))
        // The temporary file is deleted when the JVM exits, and its path is handed to StandIns.
        return file.path
    }
}
