package com.example.furumi_android

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.domain.model.ServerConfig
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.playback.PlaybackController
import com.example.furumi_android.playback.toFurumiRepeatMode
import com.example.furumi_android.playback.toPlayerRepeatMode
import com.example.furumi_android.ui.player.PlayerViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The playback package is instrumented so that its wall clock is Robolectric's, which the tests move.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.example.furumi_android.playback"])
class PlaybackRulesTest {
    @get:Rule
    val standIns = StandIns()

    private val app get() = ApplicationProvider.getApplicationContext<FurumiApplication>()
    // Streams nobody serves: the player fails to load them, which leaves the queue rules alone.
    private val tracks = (1L..6L).map { TrackCard(it, "Track $it", it.toInt(), 1, 60, listOf("Artist"), releaseTitle = null, coverUrl = null, streamUrl = "http://127.0.0.1:9/$it.wav") }
    private val controller by lazy { PlaybackController(app, OkHttpClient()) }
    private val queueIds get() = controller.state.value.queue.map { it.id }
    private val current get() = controller.state.value.currentTrack?.id

    /** The published queue and the player's own items agree after every edit. */
    private fun assertQueue(ids: List<Long>, currentId: Long?) {
        assertEquals(ids, queueIds)
        // Each player item's mediaId must be the track id in decimal, or toLong throws.
        assertEquals(ids, (0 until controller.player.mediaItemCount).map { controller.player.getMediaItemAt(it).mediaId.toLong() })
        assertEquals(currentId, current)
    }

    @Test
    fun queueEditsKeepTheCurrentTrack() {
        // On an empty queue, addNext makes the track the whole queue and the current one. Later
        // addNext calls insert right after the current entry, so track 4 lands between 1 and 2.
        controller.addNext(tracks[0])
        assertQueue(listOf(1), 1)
        controller.addToEnd(listOf(tracks[1], tracks[2]))
        controller.addNext(tracks[3])
        assertQueue(listOf(1, 4, 2, 3), 1)
        controller.addNext(listOf(tracks[4], tracks[5]))
        // The copy with a blank stream URL is not queued: id 9 is absent from the next check.
        controller.addToEnd(tracks[0].copy(id = 9, streamUrl = " "))
        assertQueue(listOf(1, 5, 6, 4, 2, 3), 1)

        controller.next()
        // Removing the entry before the current one shifts the indexes but keeps track 5 current.
        controller.removeQueueIndex(0)
        assertQueue(listOf(5, 6, 4, 2, 3), 5)
        // Moving the current entry from index 0 to 4 turns [5,6,4,2,3] into [6,4,2,3,5], and track
        // 5 stays current at its new index.
        controller.moveQueueItem(0, 4)
        assertQueue(listOf(6, 4, 2, 3, 5), 5)
        controller.moveQueueItem(4, 1)
        // After the move to index 1 the queue is [6,5,4,2,3], so removing index 3 drops track 2.
        controller.removeQueueIndex(3)
        assertQueue(listOf(6, 5, 4, 3), 5)
        // An index past the end changes nothing and does not throw.
        controller.removeQueueIndex(9)
        assertQueue(listOf(6, 5, 4, 3), 5)

        // A track queued twice: the current entry is the one the player is at.
        controller.addToEnd(tracks[4])
        // From index 1, three next calls reach index 4, the second copy of track 5. Only
        // currentIndex tells the two copies apart.
        repeat(3) { controller.next() }
        assertEquals(4, controller.state.value.currentIndex)
        assertQueue(listOf(6, 5, 4, 3, 5), 5)
    }

    @Test
    fun onlyPlaysOfOneSecondOrMoreAreReportedInWholeSeconds() {
        val reported = mutableListOf<List<Any>>()
        controller.onTrackPlayReported = { id, startedAt, seconds, completed -> reported += listOf(id, startedAt, seconds, completed) }
        controller.playQueue(tracks.take(3))
        // Track 1 plays for 999 ms, under a second, so next reports nothing.
        idle(999)
        controller.next()
        assertEquals(emptyList<Any>(), reported)
        val secondStartedAt = SystemClock.uptimeMillis() / 1000
        idle(2_500)
        // previous ends track 2 after 2,500 ms, reported as 2 whole seconds, not completed and
        // stamped with its start in seconds. Whatever play stop then ends has lasted no time, so
        // the list holds just that one entry.
        controller.previous()
        controller.stop()
        assertEquals(listOf(listOf(2L, secondStartedAt, 2, false)), reported)
    }

    @Test
    fun repeatModesMapBothWays() {
        val modes = mapOf(Player.REPEAT_MODE_OFF to "off", Player.REPEAT_MODE_ALL to "all", Player.REPEAT_MODE_ONE to "one")
        modes.forEach { (player, furumi) ->
            assertEquals(furumi, player.toFurumiRepeatMode())
            assertEquals(player, furumi.toPlayerRepeatMode())
        }
        // Parsing ignores case, and strings or ints outside the three modes fall back to off.
        assertEquals(Player.REPEAT_MODE_ALL, "ALL".toPlayerRepeatMode())
        assertEquals(Player.REPEAT_MODE_OFF, "shuffle".toPlayerRepeatMode())
        assertEquals("off", 7.toFurumiRepeatMode())
        // setOptions takes the mode in mixed case and publishes it in lower case.
        controller.setOptions(shuffle = true, repeatMode = "One")
        assertEquals(Player.REPEAT_MODE_ONE, controller.player.repeatMode)
        assertEquals("one", controller.state.value.repeatMode)
        assertTrue(controller.state.value.shuffle)
    }

    @Test
    fun aLikeShowsAtOnceThenTheServersAnswerOrTheStateBeforeIt() {
        runBlocking { app.component.authRepository().login(ServerConfig(standIns.baseUrl, "demo"), "demo-password").getOrThrow() }
        val viewModel = app.component.viewModel(PlayerViewModel::class.java) as PlayerViewModel
        waitFor { viewModel.uiState.value.likedTrackIds == setOf(302L, 306L) }
        // Every value the like set takes, recorded as it is set (the answer may come back before toggleLike returns).
        val seen = mutableListOf<Set<Long>>()
        // Unconfined runs the collector on the emitting thread at once, so each value is recorded
        // as it is set, even between waitFor rounds. distinctUntilChanged keeps only changes.
        val recording = CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.uiState.map { it.likedTrackIds }.distinctUntilChanged().collect { seen += it }
        }

        // Another client liked Bloom meanwhile: the toggle here unlikes it at the server.
        toggleAtServer(305)
        // Locally 305 is not liked, so it shows as liked at once. The server had it liked, so it
        // unlikes it and answers liked=false, and the set returns to before: three values in all.
        viewModel.toggleLike(305)
        waitFor { seen.size == 3 }
        standIns.server.failNext("/api/player/likes/toggle")
        // The toggle of 301 shows at once, then the simulated 500 restores the set from before it:
        // values four and five.
        viewModel.toggleLike(301)
        waitFor { seen.size == 5 }
        recording.cancel()
        val before = setOf(302L, 306L)
        assertEquals(listOf(before, before + 305, before, before + 301, before), seen)
        assertEquals(before, runBlocking { viewModel.playerRepository.getLikedTrackIds() }.getOrThrow())
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the main looper run (and its clock move) while the stand-in answers on its own threads. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "condition not met in 10 s" }
            idle(50)
            Thread.sleep(5)
        }
    }

    private fun toggleAtServer(trackId: Long) {
        val token = app.component.authRepository().getCurrentSession()!!.tokens.accessToken
        val request = Request.Builder().url("${standIns.baseUrl}/api/player/likes/toggle/$trackId")
            .header("Authorization", "Bearer $token").post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().close()
    }
}
