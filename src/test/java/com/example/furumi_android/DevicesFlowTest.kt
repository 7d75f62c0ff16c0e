/*
 * Tests connected devices, remote control and jams through the app's UI and PlayerViewModel state.
 * OtherDevice plays a second device: it signs in with a plain OkHttp client and talks to the same
 * server's poll, command and jam endpoints. signIn must come first, because it builds
 * MainActivity, fetches the activity's view model and waits for the first devices state.
 * playArtist then starts local playback with repeat "one". The waits move the main clock, so the
 * app's device polling runs while a test waits for its effect.
 */
package com.example.furumi_android

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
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
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.ui.player.PlayerViewModel
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class DevicesFlowTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var viewModel: PlayerViewModel
    /**
     * Getters read the current state on every access, so each wait sees fresh values.
     */
    private val devices get() = viewModel.uiState.value.connectedDevicesState
    /**
     * Like devices, this reads the newest playback state every time it is used.
     */
    private val playback get() = viewModel.uiState.value.playback

    @Test
    fun pollingReportsThisDevicesPlaybackAndListsTheDevices() {
        signIn()
        val web = OtherDevice(standIns.baseUrl, "demo", "demo-password", "web_b")
        playArtist()
        // This device was seen first, so it is active and reports its playback under its stored id.
        val storedId = ApplicationProvider.getApplicationContext<FurumiApplication>().getSharedPreferences("connected_device", 0).getString("device_id", null)!!
        var seen: Map<*, *> = emptyMap<String, Any>()
        // The web device polls until the server hands back playback that this device reported.
        compose.waitUntilClocked { seen = web.poll(); seen["playback_state"] != null }
        assertEquals(storedId, seen["active_device_id"])
        // Reduces each reported queue entry to its title.
        val reported = ((seen["playback_state"] as Map<*, *>)["tracks"] as List<*>).map { (it as Map<*, *>)["title"] }
        assertEquals(listOf("Low Tide Signal", "Lighthouse Static", "Night Ferry", "Salt and Neon"), reported)
        // Four more polls take at least three 750 ms pauses of the main clock.
        val polls = { standIns.server.requestLog().count { it == "POST /api/player/devices/poll" } }
        // Only this app polls during the next wait, so the count measures its polling.
        val (start, before) = SystemClock.uptimeMillis() to polls()
        compose.waitUntilClocked { polls() >= before + 4 }
        // Four polls span at least three pauses: 3 × 750 = 2250 ms of uptime.
        assertTrue(SystemClock.uptimeMillis() - start >= 3 * 750)

        // Two devices: this one and web_b.
        compose.waitUntilClocked { devices?.devices?.size == 2 }
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Devices").assertExists()
        // The label ends with the last four characters of the id. For "web_b" that gives "eb_b",
        // and the user agent "Firefox/128 Web" shows as "Web player · Firefox/128".
        compose.onNodeWithText("Android · FurumiAndroid/1.0 (${storedId.takeLast(4)})").assertExists()
        compose.onNodeWithText("Web player · Firefox/128 (eb_b)").assertExists()
        compose.onNodeWithText("This device").assertExists()
        compose.onNodeWithText("Active").assertExists()
    }

    @Test
    fun choosingAnotherDeviceSendsTheControlsThereAndMirrorsItsPlayback() {
        signIn()
        val web = OtherDevice(standIns.baseUrl, "demo", "demo-password", "web_b")
        // The state is set and polled before the switch, so the server already holds web_b's
        // playback to mirror.
        web.state = playbackState(listOf(track(308, "Northern Sky"), track(309, "Paper Lanterns")), volume = 0.8)
        web.poll()
        playArtist()
        compose.waitUntilClocked { devices?.devices?.size == 2 }

        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Web player · Firefox/128 (eb_b)").performClick()
        // The app switches the active device, and the server confirms it on web_b's next poll.
        compose.waitUntilClocked { devices?.activeDeviceId == "web_b" }
        assertEquals("web_b", web.poll()["active_device_id"])
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Northern Sky")
        // Even with web_b's playback shown, this device's playback state is not playing.
        assertFalse(playback.isPlaying)

        // From here on every control is sent as a command to web_b. Nine commands are expected:
        // pause, next, prev, two set_options, set_volume, seek, play_from_index and
        // queue_add_next.
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.onNodeWithContentDescription("Next").performClick()
        compose.onNodeWithContentDescription("Previous").performClick()
        compose.onNodeWithText("Northern Sky").performClick()
        compose.waitForText("Now playing")
        compose.onNodeWithText("Shuffle").performClick()
        compose.onNodeWithText("Repeat off").performClick()
        // The volume slider is set to a quarter through its SetProgress action.
        compose.onNodeWithContentDescription("Volume").performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        // Half of the 228-second track gives a seek to 114 seconds.
        compose.onNodeWithContentDescription("Playback position").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.onNodeWithText("Paper Lanterns").performScrollTo().performClick()
        // The last row's More menu is opened, which is Paper Lanterns'.
        compose.onAllNodesWithContentDescription("More").onLast().performScrollTo().performClick()
        compose.onNodeWithText("Play next").performClick()

        val received = mutableListOf<Map<*, *>>()
        // Each poll of web_b returns only the commands since its last poll, so they are added up
        // until all nine are in.
        compose.waitUntilClocked { received += web.commands(); received.size >= 9 }
        // Groups the payloads by command name, so commands that repeat can be checked together.
        val byName = received.groupBy { it["command"].toString() }.mapValues { (_, list) -> list.map { it["payload"] as Map<*, *> } }
        assertEquals(listOf("next", "pause", "play_from_index", "prev", "queue_add_next", "seek", "set_options", "set_volume"), byName.keys.sorted())
        // Two set_options commands: Shuffle sent (true, "off") and the repeat button sent (false,
        // "all").
        assertEquals(setOf(true to "off", false to "all"), byName.getValue("set_options").map { it["shuffle"] to it["repeat_mode"] }.toSet())
        assertEquals(0.25, (byName.getValue("set_volume")[0]["volume"] as Number).toDouble(), 0.001)
        assertEquals(114.0, (byName.getValue("seek")[0]["time"] as Number).toDouble(), 0.01)
        // Paper Lanterns is the second track in web_b's queue, index 1.
        assertEquals(1, (byName.getValue("play_from_index")[0]["index"] as Number).toInt())
        assertEquals("Paper Lanterns", ((byName.getValue("queue_add_next")[0]["tracks"] as List<*>)[0] as Map<*, *>)["title"])
    }

    @Test
    fun commandsFromAnotherDeviceAreCarriedOutHere() {
        signIn()
        val web = OtherDevice(standIns.baseUrl, "demo", "demo-password", "web_b")
        val tracks = listOf(track(308, "Northern Sky"), track(309, "Paper Lanterns"), track(310, "Southern Sky"))
        // The queue as a list of track ids.
        val queue = { playback.queue.map { it.id } }
        // Sends a command to this device's id, then waits with the clock moving until its effect
        // shows.
        fun send(command: String, payload: Map<String, Any?> = emptyMap(), done: () -> Boolean) {
            web.command(command, payload, devices!!.deviceId)
            compose.waitUntilClocked(condition = done)
        }
        // Audio under Robolectric runs in bursts far ahead of the clock: repeat "one" keeps a playing
        // track current, and the queue is edited while paused.
        send("play_track", playbackState(tracks, repeat = "one")) { playback.currentTrack?.id == 308L && playback.isPlaying }
        send("pause") { !playback.isPlaying }
        send("resume") { playback.isPlaying }
        send("next") { playback.currentTrack?.id == 309L }
        send("pause") { !playback.isPlaying }
        // Playback is paused, so the position should sit at 1 s. The range allows up to one more
        // second.
        send("seek", mapOf("time" to 1.0)) { playback.positionMs in 1_000..2_000 }
        send("prev") { playback.currentTrack?.id == 308L }
        send("pause") { !playback.isPlaying }
        send("set_options", mapOf("shuffle" to true, "repeat_mode" to "all")) { playback.shuffle && playback.repeatMode == "all" }
        // 0.4 as a Double converts to exactly 0.4f, so the equality holds.
        send("set_volume", mapOf("volume" to 0.4)) { playback.volume == 0.4f }
        // Insertion happens after the current track 308: 308, 311, 309, 310.
        send("queue_add_next", mapOf("tracks" to listOf(track(311, "Kites at Dawn")))) { queue() == listOf(308L, 311, 309, 310) }
        send("queue_add_end", mapOf("tracks" to listOf(track(301, "Low Tide Signal")))) { queue() == listOf(308L, 311, 309, 310, 301) }
        // Index 2 holds 309, which is removed.
        send("queue_remove", mapOf("index" to 2)) { queue() == listOf(308L, 311, 310, 301) }
        // 301 moves from index 3 to index 1.
        send("queue_move", mapOf("from_index" to 3, "to_index" to 1)) { queue() == listOf(308L, 301, 311, 310) }
        // The sent tracks replace the queue, and index 2 makes 310 current.
        send("play_from_index", playbackState(tracks, index = 2, paused = true)) { queue() == listOf(308L, 309, 310) && playback.currentTrack?.id == 310L }
        // Index 1 makes 309 current at 4.0 s (4000 ms). shuffle false clears the shuffle set
        // earlier.
        send("transfer_state", playbackState(tracks, index = 1, paused = true, position = 4.0)) {
            playback.currentTrack?.id == 309L && playback.positionMs == 4_000L && !playback.shuffle
        }
        send("queue_clear") { playback.queue.isEmpty() }
    }

    @Test
    fun jamsAreJoinedLeftCreatedAndShared() {
        signIn()
        playArtist()
        val mika = OtherDevice(standIns.baseUrl, "mika", "mika-password", "web_m")
        mika.state = playbackState(listOf(track(305, "Bloom"), track(306, "Velvet Rooms")))
        // Mika creates a jam inviting user id 1. The answer's current_jam_id is kept, so Mika's
        // polls report that jam.
        mika.jamId = mika.post("/api/player/jams", mapOf("device_id" to "web_m", "invitee_user_ids" to listOf(1)))["current_jam_id"] as String
        mika.poll()

        // Invited to Mika's jam: joining pauses here, shows the host's playback and sends the controls to the jam.
        compose.onNodeWithText("Low Tide Signal").performClick()
        compose.waitForText("Invited by Mika Sato")
        compose.onNodeWithText("Join").performScrollTo().performClick()
        // Joining sets this device's current jam to Mika's.
        compose.waitUntilClocked { devices?.currentJamId == mika.jamId }
        compose.waitForText("Bloom")
        assertFalse(playback.isPlaying)
        compose.onNodeWithText("Host: Mika Sato").assertExists()
        // More than one Next control exists, and the last one is used. In the jam it reaches Mika,
        // the host, as a command.
        compose.onAllNodesWithContentDescription("Next").onLast().performClick()
        val received = mutableListOf<Map<*, *>>()
        compose.waitUntilClocked { received += mika.commands(); received.isNotEmpty() }
        // single() also checks that exactly one command arrived.
        assertEquals("next", received.single()["command"])
        compose.onNodeWithText("Leave").performScrollTo().performClick()
        compose.waitForText("Start a jam")

        // An own jam: a failure shows in the devices area; then Mika is invited, joins and leaves.
        // The next poll's answer clears the error, so the tap follows an answer (each is a new state,
        // as the last-seen times move) and the wait for the error holds the main clock, and with it
        // the next poll.
        standIns.server.failNext("/api/player/jams", 1)
        // The current object is kept so that a new state can be recognised by identity.
        val polled = devices
        compose.waitUntilClocked { devices !== polled }
        compose.onNodeWithText("Start a jam").performScrollTo().performClick()
        // A plain waitUntil leaves the main clock still, so no poll can clear the error before it
        // is seen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Simulated server failure").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Start a jam").performScrollTo().performClick()
        compose.waitForText("Host: Demo Listener")
        compose.onNodeWithText("Demo Listener (you)").assertExists()
        searchInvitees("a")
        compose.waitForText("Ada Admin")
        // The first Invite button in the search results.
        compose.onAllNodesWithText("Invite")[0].performScrollTo().performClick()
        compose.waitForText("Pending")
        val jamId = devices!!.currentJamId!!
        mika.post("/api/player/jams/join", mapOf("jam_id" to jamId, "device_id" to "web_m"))
        // Two "Joined" labels: the host and Mika.
        compose.waitUntilClocked { compose.onAllNodesWithText("Joined").fetchSemanticsNodes().size == 2 }
        searchInvitees("a")
        compose.waitForText("Ada Admin")
        // Mika now shows only once, although the search runs again.
        assertEquals(1, compose.onAllNodesWithText("Mika Sato").fetchSemanticsNodes().size)
        mika.post("/api/player/jams/leave", mapOf("jam_id" to jamId, "device_id" to "web_m"))
        // After Mika leaves, Mika's name disappears from the jam.
        compose.waitUntilClocked { compose.onAllNodesWithText("Mika Sato").fetchSemanticsNodes().isEmpty() }
    }

    /** Types into the invite field; again when a poll's recomposition took the field away meanwhile. */
    private fun searchInvitees(query: String) = compose.waitUntilClocked {
        // runCatching turns a missing field into one more wait round instead of a test failure.
        // The loop ends once the view model holds the query.
        runCatching { compose.onNodeWithText("Invite people").performScrollTo().performTextInput(query) }
        viewModel.uiState.value.jamInviteQuery == query
    }

    private fun signIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.signInWithPassword(standIns.baseUrl)
        // The provider is scoped to the activity, so this is the view model the screens use.
        viewModel = ViewModelProvider(activity)[PlayerViewModel::class.java]
        // Devices state appears only after the first poll has been answered.
        compose.waitUntilClocked { devices != null }
    }

    /** Plays the first artist's tracks here, its first track on repeat, and goes back to the tabs. */
    private fun playArtist() {
        // Audio under Robolectric runs in bursts far ahead of the clock: repeat "one" keeps the first track playing.
        viewModel.cycleRepeatMode()
        compose.waitUntilClocked { playback.repeatMode == "all" }
        viewModel.cycleRepeatMode()
        compose.waitUntilClocked { playback.repeatMode == "one" }
        compose.waitForText("Neon Harbor")
        compose.onNodeWithText("Neon Harbor").performClick()
        compose.waitForText("Low Tide Signal")
        // The first Play button is the artist page's.
        compose.onAllNodesWithText("Play")[0].performClick()
        compose.waitUntilClocked { playback.isPlaying }
        // Back leaves the artist page and returns to the tabs.
        compose.onNodeWithContentDescription("Back").performClick()
    }
}

/**
 * Builds a track with the server's JSON keys. The default length is 228 seconds.
 */
fun track(id: Long, title: String, seconds: Long = 228) =
    mapOf("id" to id, "title" to title, "duration_seconds" to seconds, "stream_url" to "/media/stream/$id.wav")

/**
 * "track" is tracks[index], so an index outside the list throws. shuffle is always false, and the
 * duration is fixed at 228.0.
 */
fun playbackState(tracks: List<Map<String, Any?>>, index: Int = 0, paused: Boolean = false, position: Double = 0.0, volume: Double = 1.0, repeat: String = "off") =
    mapOf("track" to tracks[index], "tracks" to tracks, "index" to index, "position_seconds" to position,
        "duration_seconds" to 228.0, "paused" to paused, "shuffle" to false, "repeat_mode" to repeat, "volume" to volume)

/** A second device played by a plain HTTP client: it signs in, polls with its own state and sends commands. */
class OtherDevice(private val baseUrl: String, username: String, password: String, val id: String) {
    private val client = OkHttpClient()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    // Signs in during construction. client and json are declared above and so are initialised
    // first, because post needs them. While this line runs, token is still null, so the sign-in
    // request goes without a bearer header.
    private val token = (post("/api/auth/password", mapOf("username" to username, "password" to password, "device_name" to id))["tokens"] as Map<*, *>)["access_token"]
    // Sent with every poll; null until a test sets it.
    var state: Map<String, Any?>? = null
    // Sent as current_jam_id with every poll; null outside a jam.
    var jamId: String? = null

    // Reports this device's state and jam, and returns the server's answer: the active device,
    // playback state and commands.
    fun poll(): Map<*, *> =
        post("/api/player/devices/poll", mapOf("device_id" to id, "user_agent" to "Firefox/128 Web", "current_jam_id" to jamId, "playback_state" to state))

    /** The commands this device's next poll brings. */
    fun commands(): List<Map<*, *>> = (poll()["commands"] as List<*>).map { it as Map<*, *> }

    // Addresses a command to the device with the target id and returns the server's answer.
    fun command(command: String, payload: Map<String, Any?>, target: String) =
        post("/api/player/devices/command", mapOf("target_device_id" to target, "command" to command, "payload" to payload))

    // Posts JSON and parses the answer. The cast fails if the answer is not a JSON object.
    fun post(path: String, body: Map<String, Any?>): Map<*, *> {
        val request = Request.Builder().url(baseUrl + path).post(json.toJson(body).toRequestBody("application/json".toMediaType()))
        // The bearer header is added only once a token is known.
        token?.let { request.header("Authorization", "Bearer $it") }
        // use() closes the response after the body has been read.
        client.newCall(request.build()).execute().use { return json.fromJson(it.body!!.string()) as Map<*, *> }
    }
}
