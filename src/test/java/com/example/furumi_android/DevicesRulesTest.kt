/*
 * Checks how PlayerViewModel sends playback controls to this device, to another active device or
 * to a jam, and which playback it reports and shows. The repository it uses answers device polls
 * with a scripted ConnectedDevicesState and only records the commands sent. Each behaviour test
 * sets a state through show, which waits for fresh polls and for the view model to hold that
 * state. It then drives the view model or PlayerScreen and checks what was sent, reported or
 * rendered. The mapping tests parse JSON with the Moshi instance from StorageModule and resolve it
 * against BASE.
 */
package com.example.furumi_android

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.data.remote.model.ConnectedCommandResponse
import com.example.furumi_android.data.remote.model.DevicePollResponse
import com.example.furumi_android.data.remote.model.toBody
import com.example.furumi_android.data.remote.model.toCommandPayloadBody
import com.example.furumi_android.data.remote.model.toDomain
import com.example.furumi_android.data.repository.MediaImageLoader
import com.example.furumi_android.di.StorageModule
import com.example.furumi_android.domain.model.ArtistRef
import com.example.furumi_android.domain.model.ConnectedCommand
import com.example.furumi_android.domain.model.ConnectedCommandPayload
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJam
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.domain.repository.PlayerRepository
import com.example.furumi_android.playback.PlaybackController
import com.example.furumi_android.ui.player.PlayerScreen
import com.example.furumi_android.ui.player.PlayerViewModel
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class DevicesRulesTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * One Moshi instance builds the repository under test and the adapters used by command, poll
     * and json, so parsing matches what the app does.
     */
    private val moshi = StorageModule.provideMoshi()
    private lateinit var devices: ScriptedDevices
    private lateinit var controller: PlaybackController
    private lateinit var viewModel: PlayerViewModel

    /**
     * Runs before every test, so each test gets a fresh repository, controller and view model and
     * shares no state with the others.
     */
    @Before
    fun buildTheViewModel() {
        // Installed first, before the application's component and repositories are reached below.
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<FurumiApplication>()
        devices = ScriptedDevices(sessionlessPlayerRepository(app, moshi))
        controller = PlaybackController(app, OkHttpClient())
        // The view model gets the same controller the tests call playQueue on, so local playback
        // is what polls carry as playbackState.
        viewModel = PlayerViewModel(app.component.authRepository(), devices, MediaImageLoader(OkHttpClient()), controller)
    }

    /**
     * Releases the controller's player so it does not outlive the test.
     */
    @After
    fun release() = controller.release()

    @Test
    fun controlsGoToTheActiveRemoteDeviceOrToAJamThisDeviceJoinedElseStayHere() {
        // Starts local playback of a, so a poll has something to report whenever the view model
        // chooses to.
        controller.playQueue(listOf(a))
        // A joined jam that this device does not own; its id "jam-1" is the command target
        // expected below.
        val member = jam(isOwner = false, isMember = true)
        // state -> (target device, jam) of a command, or null when it stays here; and whether polls report this playback.
        listOf(
            state(HERE) to null to true,
            state(null) to null to false,
            state("web") to ("web" to null) to false,
            state(HERE, member) to (null to "jam-1") to false,
            state(null, member) to (null to "jam-1") to false,
            state(HERE, jam(isOwner = true, isMember = true)) to null to true,
            state(HERE, jam(isOwner = false, isMember = false, isPending = true), currentJamId = null) to null to true,
        ).forEach { (case, reports) ->
            val (given, target) = case
            // Only one state applies at a time, so each case waits until its own state has reached
            // the view model before toggling.
            show(given)
            // Clearing here keeps commands from earlier cases or polls out of this case's count.
            devices.sent.clear()
            viewModel.togglePlayPause()
            // When nothing should be sent the condition already holds, so the next assertion
            // checks that nothing went out by then.
            compose.waitUntilClocked { devices.sent.size == (if (target == null) 0 else 1) }
            // singleOrNull gives null when no command went out, which matches the cases that stay
            // here.
            assertEquals("$given", target, devices.sent.singleOrNull())
            // reported is the playbackState passed to the latest poll, so a non-null value means
            // polls carry this device's playback under the given state.
            assertEquals("$given", reports, devices.reported != null)
        }
    }

    @Test
    fun aTappedQueueEntryPlaysTheSameTrackOnTheActiveRemoteDevice() {
        // Makes "web" the active device, so the tap below goes there instead of playing here.
        show(state("web"))
        // The first entry has an empty stream URL and is expected to be dropped. Index 2 in
        // [a(""), a, b] then becomes index 1 in [a, b], still pointing at b.
        viewModel.playTrack(b, listOf(a.copy(streamUrl = ""), a, b), index = 2)
        compose.waitUntilClocked { devices.sentPlayback != null }
        assertEquals(b to 1, devices.sentPlayback!!.let { it.track to it.index })
    }

    @Test
    fun aCommandIsCarriedOutOnceHoweverManyPollsBringIt() {
        // With id "cmd-1" this command's deliveries should collapse into one run; anonymous
        // carries b so its runs can be told apart in the queue.
        val add = ConnectedCommand("cmd-1", "queue_add_end", payload(tracks = listOf(a)))
        val anonymous = ConnectedCommand(null, "queue_add_end", payload(tracks = listOf(b)))
        // Commands without an id cannot be told apart, so each delivery is carried out.
        devices.deliveries += listOf(listOf(add, add), listOf(add), listOf(anonymous), listOf(anonymous, add))
        // Polls succeed only once a state is set, so the first delivery arrives here; each
        // successful poll takes one list from deliveries.
        show(state(HERE))
        // Four polls empty the four deliveries, and two more give the last one time to be applied.
        // Expected queue: add once (id 1), anonymous twice (id 2, 2), and the repeated adds
        // ignored.
        compose.waitUntilClocked { devices.deliveries.isEmpty() && devices.polls >= 6 }
        assertEquals(listOf(1L, 2, 2), viewModel.uiState.value.playback.queue.map { it.id })
    }

    @Test
    fun commandPayloadsMapToPlaybackStates() {
        // An explicit track wins and a sent index stays; unsent options are an unpaused default player.
        assertEquals(ConnectedPlaybackState(b, listOf(a, b), 0, 3.5, 200.0, false, false, "off", 1.0),
            command("""{"track":$B,"tracks":[$A,$B],"index":0,"position_seconds":3.5}""").playbackState)
        // Without a track, the entry at the index; without an index, the track's place in the list.
        assertEquals(b, command("""{"tracks":[$A,$B],"index":1}""").playbackState!!.track)
        // No index is sent, so the index is b's place in [A, B], which is 1.
        assertEquals(1, command("""{"track":$B,"tracks":[$A,$B]}""").playbackState!!.index)
        // A lone track is a one-track queue; time stands in for a missing position.
        assertEquals(ConnectedPlaybackState(a, listOf(a), 0, 7.0, 100.0, true, true, "one", 0.5),
            command("""{"track":$A,"time":7,"paused":true,"shuffle":true,"repeat_mode":"one","volume":0.5}""").playbackState)
        // Neither a track nor a list: no playback state, only the fields sent.
        assertEquals(payload(time = 12.5, fromIndex = 3, toIndex = 1), command("""{"time":12.5,"from_index":3,"to_index":1}"""))
        // A command with no payload key maps to an all-empty payload. It is parsed directly
        // because command always wraps a payload.
        assertEquals(payload(), commandAdapter.fromJson("""{"command":"pause"}""")!!.toDomain(BASE).payload)
    }

    @Test
    fun thePlaybackThisAppSendsIsTheOneAnotherAppReads() {
        // Every field is set away from its default, so a field lost in either round trip shows up
        // as a mismatch.
        val state = ConnectedPlaybackState(b, listOf(a, b), 1, 12.5, 200.0, true, true, "all", 0.5)
        // The body this app sends with a command is read back as another app's incoming command.
        assertEquals(state, command(json(state.toCommandPayloadBody())).playbackState)
        // The same state sent as a poll report is read back as a remote device's playback_state.
        assertEquals(state, poll("""{"device_id":"web","playback_state":${json(state.toBody())}}""").remotePlaybackState)
        // A reported state without a track plays the entry at its index; unsent fields are a paused default player.
        assertEquals(ConnectedPlaybackState(b, listOf(a, b), 1, 0.0, 0.0, true, false, "off", 1.0),
            poll("""{"device_id":"web","playback_state":{"tracks":[$A,$B],"index":1}}""").remotePlaybackState)
        // Without playback_state a poll yields no remote playback at all, not a default one.
        assertNull(poll("""{"device_id":"web"}""").remotePlaybackState)
    }

    @Test
    fun theShownPlaybackIsAnotherDevicesOnlyWhileItOrAJoinedJamPlays() {
        controller.playQueue(listOf(a))
        val remote = ConnectedPlaybackState(b, listOf(b), 0, 30.0, 200.0, false, false, "off", 1.0)
        // The screen is set once; each case swaps only the polled state underneath it.
        compose.setContent { PlayerScreen(viewModel) {} }
        // Local "A" is not playing (its stream is unreachable); the remote "B" reports it is.
        listOf(
            state(HERE, remote = remote) to "A",
            state("web", remote = remote) to "B",
            state("web") to "A",
            state(HERE, jam(isOwner = false, isMember = true), remote = remote) to "B",
            state(HERE, jam(isOwner = true, isMember = true), remote = remote) to "A",
        ).forEach { (given, title) ->
            show(given)
            // Waits for the expected title to render after the state change.
            compose.waitForText(title)
            // The other title must be gone, so the bar shows exactly one track.
            compose.onNodeWithText(if (title == "A") "B" else "A").assertDoesNotExist()
            // Play goes with local A, which is not playing; Pause goes with remote B, whose state
            // is unpaused.
            compose.onNodeWithContentDescription(if (title == "A") "Play" else "Pause").assertExists()
        }
    }

    /** Makes the next polls answer [given] and waits until the view model has applied it. */
    private fun show(given: ConnectedDevicesState) {
        // Polls start succeeding only after state is set, and they return this value until it
        // changes.
        devices.state = given
        val polls = devices.polls
        // Counts from the polls made so far, and needs two more as well as the view model holding
        // exactly the given state before returning.
        compose.waitUntilClocked { devices.polls >= polls + 2 && viewModel.uiState.value.connectedDevicesState == given }
    }

    /**
     * currentJamId defaults to the jam's id, so a listed jam counts as joined unless a caller
     * passes null, as the pending-jam case does.
     */
    private fun state(active: String?, jam: ConnectedJam? = null, currentJamId: String? = jam?.id, remote: ConnectedPlaybackState? = null) =
        ConnectedDevicesState(HERE, active, emptyList(), listOfNotNull(jam), currentJamId, remote)

    /**
     * Every other jam field is fixed, so cases differ only in ownership, membership and pending.
     */
    private fun jam(isOwner: Boolean, isMember: Boolean, isPending: Boolean = false) =
        ConnectedJam("jam-1", "Jam", 2, "Mika", isOwner, isMember, isPending, true, 2, 0, true, emptyList())

    /**
     * The fields not taken as parameters are null, matching what a command carries when it omits
     * them.
     */
    private fun payload(tracks: List<TrackCard> = emptyList(), time: Double? = null, fromIndex: Int? = null, toIndex: Int? = null) =
        ConnectedCommandPayload(null, tracks, null, time, null, null, null, fromIndex, toIndex)

    private val commandAdapter = moshi.adapter(ConnectedCommandResponse::class.java)
    /**
     * Wraps a payload in a play_track command with id "c" and returns only the mapped payload.
     */
    private fun command(payload: String) = commandAdapter.fromJson("""{"id":"c","command":"play_track","payload":$payload}""")!!.toDomain(BASE).payload
    /**
     * Parses a full poll response and maps it against BASE.
     */
    private fun poll(json: String) = moshi.adapter(DevicePollResponse::class.java).fromJson(json)!!.toDomain(BASE)
    /**
     * Uses an adapter for the runtime class of body, so it can serialize whatever toBody or
     * toCommandPayloadBody returns.
     */
    private fun <T : Any> json(body: T) = moshi.adapter(body.javaClass).toJson(body)

    /** The tracks that [A] and [B] describe. */
    private val a = TrackCard(1, "A", null, null, 100, emptyList(), emptyList(), emptyList(), null, null, "$BASE/media/stream/1.wav")
    private val b = a.copy(id = 2, title = "B", durationSeconds = 200, streamUrl = "$BASE/media/stream/2.wav")

    /** The real repository, except that polls answer a scripted state and commands are only recorded. */
    private class ScriptedDevices(real: PlayerRepository) : PlayerRepository by real {
        // Null until a test sets it; until then every poll fails and polls stays at 0.
        var state: ConnectedDevicesState? = null
        // One list per successful poll, taken in order; once drained, polls deliver nothing.
        val deliveries = ArrayDeque<List<ConnectedCommand>>()
        // Each entry pairs a command's target device id with its jam id.
        val sent = mutableListOf<Pair<String?, String?>>()
        var reported: ConnectedPlaybackState? = null
        var sentPlayback: ConnectedPlaybackState? = null
        // Counts successful polls only, which show and the command test wait on.
        var polls = 0

        // Records the reported playback and hands out the next delivery only when a state is set.
        // Otherwise it fails without counting.
        override suspend fun pollConnectedDevice(playbackState: ConnectedPlaybackState?, currentJamId: String?) =
            state?.let { polls++; reported = playbackState; Result.success(it to (deliveries.removeFirstOrNull() ?: emptyList())) }
                ?: Result.failure(IllegalStateException("No devices yet"))

        // Records only the target, the jam and the playback payload; the other arguments are
        // ignored.
        override suspend fun sendConnectedDeviceCommand(
            targetDeviceId: String?, jamId: String?, command: String, payload: ConnectedPlaybackState?, tracks: List<TrackCard>,
            index: Int?, time: Double?, volume: Double?, shuffle: Boolean?, repeatMode: String?, fromIndex: Int?, toIndex: Int?,
        ): Result<Unit> {
            sent += targetDeviceId to jamId
            sentPlayback = payload
            return Result.success(Unit)
        }
    }

    private companion object {
        /**
         * This device's id in every scripted state, so active == HERE means this device is the
         * active one.
         */
        const val HERE = "android_here"
        // Loopback port 9 refuses at once, so local playback fails fast instead of playing.
        const val BASE = "http://127.0.0.1:9"
        /**
         * Minimal track JSON for ids 1 and 2 whose titles and durations match a and b.
         */
        const val A = """{"id":1,"title":"A","duration_seconds":100,"stream_url":"/media/stream/1.wav"}"""
        const val B = """{"id":2,"title":"B","duration_seconds":200,"stream_url":"/media/stream/2.wav"}"""
    }
}
