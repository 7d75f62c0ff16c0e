/*
 * Drives playback, history, likes, sharing and playlist actions end to end through MainActivity.
 * signIn launches the activity and takes its PlayerViewModel, and openPlaylist then opens a
 * library playlist. The tests wait on the view model's state, the request log of standIns.server,
 * or Robolectric's record of started services, activities and notifications. Time moves through
 * waitUntilClocked and the main looper, so positions and listened seconds follow the clock.
 * Calling failNext on the server before an action lets a test check the app's error and rollback
 * paths.
 */
package com.example.furumi_android

import android.app.Notification
import android.content.Intent
import android.media.session.MediaSession.Token
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.media3.session.MediaSession
import com.example.furumi_android.playback.FurumiPlaybackService
import com.example.furumi_android.ui.player.PlayerViewModel
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AudioOutputStandIn

/** Playback and track actions through MainActivity against the server stand-in, with audio paced by the clock. */
@RunWith(AndroidJUnit4::class)
// The playback package is instrumented so that its wall clock is Robolectric's, which ExoPlayer runs on.
@Config(shadows = [AudioOutputStandIn::class], instrumentedPackages = ["com.example.furumi_android.playback"])
class PlaybackFlowTest {
    /**
     * Order 0 sets StandIns up before the compose rule, so the server it serves is in place when
     * the activity starts.
     */
    @get:Rule(order = 0)
    val standIns = StandIns()

    /**
     * An empty rule starts no activity; signIn launches MainActivity itself.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Read on each use rather than stored.
     */
    private val app get() = ApplicationProvider.getApplicationContext<FurumiApplication>()
    /**
     * Set by signIn; tests that read playback must call signIn or openPlaylist first.
     */
    private lateinit var viewModel: PlayerViewModel
    /**
     * A getter, so each read inside a wait sees the view model's current state.
     */
    private val playback get() = viewModel.uiState.value.playback

    @Test
    fun aTappedTrackPlaysItsListAndTheBarControlsIt() {
        openPlaylist("Morning Drive")
        // Before anything plays only the playlist row shows "Bloom"; after the tap the bar adds a
        // second node.
        compose.onAllNodesWithText("Bloom").assertCountEquals(1)
        compose.onNodeWithText("Bloom").performClick()
        // A positive position means audio actually advanced.
        compose.waitUntilClocked { playback.positionMs > 0 }
        // Tapping a row queues the whole playlist and starts at the tapped entry, which is Bloom
        // at index 1.
        assertEquals(listOf(301L, 305L, 309L), playback.queue.map { it.id })
        assertEquals(1, playback.currentIndex)
        // The stand-in serves media only with a valid Authorization header; otherwise the player fails.
        assertTrue("GET /media/stream/305.wav" in standIns.server.requestLog())
        assertNull(playback.errorMessage)
        // The bar shows title and artist beside the playlist's row.
        compose.onAllNodesWithText("Bloom").assertCountEquals(2)
        compose.onAllNodesWithText("Velvet Static").assertCountEquals(2)

        // The bar's Pause control is shown only while a track is playing.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitUntilClocked { !playback.isPlaying }
        // Advancing the main looper 600 ms before sampling, then a further second, shows that the
        // position stays put while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val pausedAt = playback.positionMs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(pausedAt, playback.positionMs)
        compose.onNodeWithContentDescription("Play").performClick()
        // Both conditions together show playback resumed from the paused position instead of
        // restarting or staying still.
        compose.waitUntilClocked { playback.isPlaying && playback.positionMs > pausedAt }

        // Next moves from index 1 to index 2, and the bar then shows Paper Lanterns beside its
        // row.
        compose.onNodeWithContentDescription("Next").performClick()
        compose.waitUntilClocked { playback.currentIndex == 2 }
        compose.onAllNodesWithText("Paper Lanterns").assertCountEquals(2)
        // Within the first 3 s, previous goes back; past them it restarts the track.
        compose.onNodeWithContentDescription("Previous").performClick()
        // Checked with no wait: right after a track change the position is still under 3 s, so
        // Previous goes back at once.
        assertEquals(1, playback.currentIndex)
        // 3 200 ms puts the position clearly past the 3 s threshold before the second Previous.
        compose.waitUntilClocked { playback.positionMs > 3_200 }
        compose.onNodeWithContentDescription("Previous").performClick()
        assertEquals(1, playback.currentIndex)
        // Same index and a position under 3 s mean the track restarted instead of going back.
        assertTrue(playback.positionMs < 3_000)
    }

    @Test
    fun theFullPlayerSeeksSkipsShowsTheQueueAndSetsOptions() {
        openPlaylist("Morning Drive")
        // Low Tide Signal is the first playlist entry, id 301.
        compose.onNodeWithText("Low Tide Signal").performClick()
        compose.waitUntilClocked { playback.isPlaying }
        // The last of the matching nodes is tapped, and the wait for "Now playing" shows the full
        // player opened.
        compose.onAllNodesWithText("Low Tide Signal").onLast().performClick()
        compose.waitForText("Now playing")

        // 0.5 of the 10 s stream is 5 000 ms; the upper bound of 6 000 leaves room for playback
        // after the seek.
        compose.onNodeWithContentDescription("Playback position").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitUntilClocked { playback.positionMs in 5_000..6_000 }
        assertTrue(isMarked("Low Tide Signal") && !isMarked("Bloom"))
        // The last match is the full player's queue entry; tapping it jumps to index 2 and moves
        // the bold mark.
        compose.onAllNodesWithText("Paper Lanterns").onLast().performScrollTo().performClick()
        compose.waitUntilClocked { playback.currentIndex == 2 && isMarked("Paper Lanterns") && !isMarked("Low Tide Signal") }
        // The full player repeats the bar's controls, so the last match is used.
        compose.onAllNodesWithContentDescription("Previous").onLast().performClick()
        // The jump just happened, so the position is under 3 s and Previous goes back to index 1
        // at once.
        assertEquals(1, playback.currentIndex)
        compose.onAllNodesWithContentDescription("Next").onLast().performClick()
        compose.waitUntilClocked { playback.currentIndex == 2 && playback.isPlaying }
        compose.onAllNodesWithContentDescription("Pause").onLast().performClick()
        compose.waitUntilClocked { !playback.isPlaying }

        // Shuffle is found as a toggleable node with that text; assertIsOn checks the switch, and
        // the next line checks the view model.
        compose.onNode(isToggleable() and hasText("Shuffle")).performScrollTo().performClick().assertIsOn()
        assertTrue(playback.shuffle)
        // The label steps off, all, one; each click opens the next step, and "one" ends up in
        // playback.repeatMode.
        compose.onNodeWithText("Repeat off").performScrollTo().performClick()
        compose.onNodeWithText("Repeat all").performClick()
        compose.onNodeWithText("Repeat one").assertExists()
        assertEquals("one", playback.repeatMode)
        // SetProgress 0.25 on the volume slider should become a volume of 0.25, within 0.01.
        compose.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        assertEquals(0.25f, playback.volume, 0.01f)
    }

    @Test
    fun playNextAndPlayLastEditTheQueueOrStartIt() {
        openPlaylist("Morning Drive")
        // More buttons are taken by index, in playlist row order: 0 is 301, 1 is 305, 2 is 309.
        fun menu(row: Int, item: String) {
            compose.onAllNodesWithContentDescription("More")[row].performClick()
            compose.onNodeWithText(item).performClick()
        }
        // With nothing playing, "Play next" on Bloom (305) starts playback with a one-track queue.
        menu(1, "Play next")
        compose.waitUntilClocked { playback.isPlaying }
        // "Play last" appends 309, giving [305, 309].
        menu(2, "Play last")
        // "Play next" inserts 301 right after the current track, giving [305, 301, 309].
        menu(0, "Play next")
        assertEquals(listOf(305L, 301L, 309L), playback.queue.map { it.id })
        compose.onNodeWithContentDescription("Next").performClick()
        // Next from 305 plays the inserted 301.
        compose.waitUntilClocked { playback.currentTrack?.id == 301L && playback.isPlaying }
    }

    @Test
    fun playbackRunsInTheForegroundServiceWithItsNotificationAndSession() {
        openPlaylist("Morning Drive")
        compose.onNodeWithText("Low Tide Signal").performClick()
        compose.waitUntilClocked { playback.isPlaying }
        // Starting playback from the UI has started the playback service; the recorded intent is
        // reused below.
        val started = shadowOf(app).nextStartedService
        assertEquals(FurumiPlaybackService::class.java.name, started.component?.className)

        // Robolectric does not run a started service on its own, so the service is built with that
        // intent and given a start command.
        val service = Robolectric.buildService(FurumiPlaybackService::class.java, started).create().startCommand(0, 1).get()
        // The service exposes the controller's player, which should already be playing the tapped
        // track.
        val player = service.playbackController.player
        assertTrue(player.isPlaying)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Low Tide Signal", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Neon Harbor", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification carries a media session token, linking it to the service's session.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, Token::class.java))
        // A controller from another package, to check that outside apps get the session too.
        val outside = MediaSession.ControllerInfo.createTestOnlyControllerInfo("org.example.remote", 1, 1, 1, 1, false, Bundle.EMPTY)
        // The session handed to that controller wraps the same player the UI controls.
        assertSame(player, service.onGetSession(outside)!!.player)

        // While playing, removing the task leaves the service running; after a pause it stops
        // itself.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        compose.onNodeWithContentDescription("Pause").performClick()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun playsArePostedAndTheProfileMenuShowsTheHistory() {
        openPlaylist("Morning Drive")
        // Whole seconds on the clock the app reads here, taken just before the play starts.
        val start = SystemClock.uptimeMillis() / 1000
        compose.onNodeWithText("Low Tide Signal").performClick()
        // The 10 s stream plays to its end, then Bloom is skipped after about 2 s.
        compose.waitUntilClocked(30_000) { playback.currentIndex == 1 && playback.positionMs > 2_500 }
        compose.onNodeWithContentDescription("Next").performClick()
        // One history POST per finished or skipped play; two means both plays were posted.
        compose.waitUntilClocked { standIns.server.requestLog().count { it == "POST /api/player/history" } == 2 }
        // The app's wall clock is Robolectric's here, which starts near 0: these plays sort after the seeded ones.
        val plays = runBlocking { viewModel.playerRepository.getListeningHistory() }.getOrThrow().items
            .filter { Instant.parse(it.playedAt).epochSecond <= SystemClock.uptimeMillis() / 1000 }
        // Newest first: the skipped Bloom (305), then Low Tide Signal (301).
        assertEquals(listOf(305L, 301L), plays.map { it.trackId })
        // Only the play that reached its end counts as completed.
        assertEquals(listOf(false, true), plays.map { it.completed })
        // Seconds listened, counted while playing; the player reports a transition a little after the audio crosses it.
        assertTrue(plays[0].durationListened in 2..3 && plays[1].durationListened in 10..11)
        // The completed play started within a second of start, so playedAt is when playback began
        // and not when it ended.
        assertTrue(Instant.parse(plays[1].playedAt).epochSecond in start..start + 1)

        // The history screen's first load fails, so its error and Retry path are shown before the
        // list.
        standIns.server.failNext("/api/player/history")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("History").performClick()
        compose.waitForText("Could not load history")
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("4 plays")
        // The retried load asks for the first page of 20.
        assertTrue("GET /api/player/history?page=1&limit=20" in standIns.server.requestLog())
        // Exactly two history rows are marked completed.
        compose.onAllNodesWithText("Completed").assertCountEquals(2)

        compose.onNodeWithText("History").performClick()
        compose.onNodeWithContentDescription("Profile").performClick()
        // Logs out and signs in as another account, whose history is expected to be empty, so
        // history is per account.
        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Continue with SSO")
        compose.signInWithPassword(standIns.baseUrl, "ada", "ada-password")
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("History").performClick()
        compose.waitForText("No plays yet")
    }

    @Test
    fun heartsShowTheLoadedLikesToggleAtTheServerAndRollBackOnFailure() {
        // Demo Favourites holds Lighthouse Static and Southern Sky (310).
        openPlaylist("Demo Favourites")
        // Lighthouse Static is liked at the server, Southern Sky is not.
        compose.onAllNodesWithContentDescription("Liked").assertCountEquals(1)
        // The only "Like" heart is Southern Sky's; tapping it sends one toggle for 310.
        compose.onNodeWithContentDescription("Like").performClick()
        compose.waitUntilClocked { toggles(310) == 1 }
        compose.onAllNodesWithContentDescription("Liked").assertCountEquals(2)
        assertTrue(310L in likedAtServer())

        standIns.server.failNext("/api/player/likes/toggle")
        // The second Liked heart here is 310's, as the toggle count in the next wait confirms.
        compose.onAllNodesWithContentDescription("Liked")[1].performClick()
        // Unliked at once, liked again once the failure comes back.
        compose.waitUntilClocked { toggles(310) == 2 && compose.onAllNodesWithContentDescription("Liked").fetchSemanticsNodes().size == 2 }
        // The server still has 310 liked, so the failed toggle changed nothing there and the
        // restored heart matches it.
        assertTrue(310L in likedAtServer())
    }

    @Test
    fun shareSendsTheTrackLinkToTheShareSheet() {
        openPlaylist("Morning Drive")
        // More on row 0 opens the menu for track 301.
        compose.onAllNodesWithContentDescription("More")[0].performClick()
        compose.onNodeWithText("Share").performClick()
        // Sharing starts an activity asynchronously, so the wait peeks without consuming it before
        // the next line takes it.
        compose.waitUntilClocked { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the server base URL plus the track's share path.
        assertEquals("${standIns.baseUrl}/share/track/301", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun addToPlaylistListsThePlaylistsAndAddsTheTrack() {
        signIn()
        compose.onNodeWithText("Search").performClick()
        compose.onNodeWithText("Search artists and tracks").performTextInput("Bloom")
        compose.waitForText("Tracks")
        // The first "Add to playlist" sees the playlist request fail and shows the empty message
        // instead of an error.
        standIns.server.failNext("/api/player/playlists")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Add to playlist").performClick()
        compose.waitForText("No playlists found")
        compose.onNodeWithText("Cancel").performClick()

        // The second try loads the playlists normally.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Add to playlist").performClick()
        compose.waitForText("Demo Favourites")
        compose.onNodeWithText("Morning Drive").assertExists()
        compose.onNodeWithText("Demo Favourites").performClick()
        // Demo Favourites has id 402; the wait ends once the server's copy lists Bloom (305).
        compose.waitUntilClocked {
            runBlocking { viewModel.playerRepository.getPlaylistDetail(402) }.getOrThrow().tracks.any { it.id == 305L }
        }
    }

    /**
     * The activity is launched here because the compose rule starts none.
     */
    private fun signIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.signInWithPassword(standIns.baseUrl)
        // Taken from the activity's view model store after sign-in, so playback reads follow the
        // activity's state.
        viewModel = ViewModelProvider(activity)[PlayerViewModel::class.java]
    }

    /**
     * Each test that plays from a playlist starts here, signed in and on that playlist's screen.
     */
    private fun openPlaylist(title: String) {
        signIn()
        compose.onNodeWithText("Library").performClick()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        // A non-null playlistDetail means the tracks have loaded, so their rows can be tapped.
        compose.waitUntilClocked { viewModel.uiState.value.playlistDetail != null }
    }

    /** The current queue entry's title is bold (and in the accent colour). */
    private fun isMarked(title: String): Boolean =
        compose.onAllNodesWithText(title, useUnmergedTree = true).onLast().textLayout().layoutInput.style.fontWeight == FontWeight.Bold

    /**
     * The GetTextLayoutResult action fills the list it is given; single() requires exactly one
     * layout for the node.
     */
    private fun SemanticsNodeInteraction.textLayout(): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single()
    }

    /**
     * Counts toggle POSTs for one track id in the server's request log.
     */
    private fun toggles(trackId: Long) = standIns.server.requestLog().count { it == "POST /api/player/likes/toggle/$trackId" }

    /**
     * Reads liked ids through the repository, so the answer comes from the server and not the UI.
     */
    private fun likedAtServer(): Set<Long> = runBlocking { viewModel.playerRepository.getLikedTrackIds() }.getOrThrow()
}
