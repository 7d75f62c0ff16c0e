/*
 * Holds the player screen's state in one StateFlow and sends playback actions either to the local
 * PlaybackController or, when another device is the target or a remote jam is being controlled, to
 * the server as connected-device commands. Artists, playlists, search, details, listening history,
 * likes and images are fetched through PlayerRepository in viewModelScope coroutines. Each result
 * is merged into the state with copy, rereading the latest value after the suspension. A polling
 * loop started in init reports local playback while this device is active, applies the returned
 * devices state and runs incoming commands after dropping repeated ids. Artist, release and
 * playlist details are cached per id in memory, so reopening one shows it without waiting for the
 * network.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.furumi_android.data.repository.MediaImageLoader
import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ConnectedCommand
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJam
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.PlaylistDetail
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.model.SearchResults
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.domain.repository.AuthRepository
import com.example.furumi_android.domain.repository.PlayerRepository
import com.example.furumi_android.playback.AudioPlaybackState
import com.example.furumi_android.playback.PlaybackController
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Construction starts work at once. Init begins the first artist page, playback mirroring,
 * liked-id loading and an endless poll. All of it runs in viewModelScope, so it is cancelled when
 * the ViewModel is cleared.
 */
class PlayerViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    internal val playerRepository: PlayerRepository,
    private val mediaImageLoader: MediaImageLoader,
    private val playbackController: PlaybackController,
) : ViewModel() {

    /**
     * With a current session the state starts with the user's name and that session's server URL.
     * Without one, it falls back to the saved server URL, or an empty string when none is saved.
     */
    internal val _uiState = MutableStateFlow(
        authRepository.getCurrentSession()?.let { session ->
            PlayerUiState(
                userName = session.user.name,
                serverUrl = session.serverBaseUrl,
            )
        } ?: PlayerUiState(
            serverUrl = authRepository.getSavedServerUrl().orEmpty(),
        ),
    )
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /**
     * With extraBufferCapacity 1, tryEmit in shareTrack can hand one value to slow collectors
     * without suspending. With no replay, a value emitted while nothing collects is not kept for
     * later subscribers.
     */
    private val _shareEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val shareEvent: SharedFlow<String> = _shareEvent.asSharedFlow()
    /**
     * Detail caches keyed by entity id. Nothing in this class removes entries, so they last as
     * long as the ViewModel.
     */
    private val artistDetailCache = mutableMapOf<Long, ArtistDetail>()
    private val releaseDetailCache = mutableMapOf<Long, ReleaseDetail>()
    private val playlistDetailCache = mutableMapOf<Long, PlaylistDetail>()
    /**
     * The pending debounced search is kept so the next keystroke can cancel it before it reaches
     * the repository.
     */
    private var searchJob: Job? = null
    private var jamInviteSearchJob: Job? = null
    /**
     * These hold the flags from the previous devices state, so applyConnectedDevicesState reacts
     * to a change once rather than to the same state on every poll.
     */
    private var wasCurrentDeviceActive = false
    private var wasControllingRemoteJam = false
    /**
     * The deque keeps handled ids in arrival order for eviction, while the set answers membership.
     * shouldHandleConnectedCommand keeps the two in step, and they must always be changed
     * together.
     */
    private val handledConnectedCommandIds = ArrayDeque<String>()
    private val handledConnectedCommandIdSet = mutableSetOf<String>()

    init {
        loadGlobalArtistsIfNeeded()
        observePlayback()
        loadLikedTrackIds()
        startConnectedDevicesPolling()
        // Every play report from the controller is forwarded to reportListeningHistory, which
        // records it through the repository in this scope.
        playbackController.onTrackPlayReported = { trackId, startedAt, durationListened, completed ->
            reportListeningHistory(trackId, startedAt, durationListened, completed)
        }
    }

    /**
     * Loads page 1 only when the list is empty and no load is running. After a failed first load
     * the list stays empty, so a later call tries again.
     */
    fun loadGlobalArtistsIfNeeded() {
        val state = _uiState.value
        if (state.globalArtists.isEmpty() && !state.isGlobalArtistsLoading && !state.isGlobalArtistsLoadingMore) {
            loadGlobalArtists(page = 1, append = false)
        }
    }

    fun retryGlobalArtists() {
        loadGlobalArtists(page = 1, append = false)
    }

    /**
     * Pages count from 1 and the next page is the last loaded page plus one: after page 2 this
     * asks for page 3. It does nothing once the server has reported no more pages or while any
     * load is running.
     */
    fun loadMoreGlobalArtists() {
        val state = _uiState.value
        if (!state.globalArtistsHasMore || state.isGlobalArtistsLoading || state.isGlobalArtistsLoadingMore) return
        loadGlobalArtists(page = state.globalArtistsPage + 1, append = true)
    }

    /**
     * Same guard as the global list, applied to the signed-in user's own artists.
     */
    fun loadLibraryArtistsIfNeeded() {
        val state = _uiState.value
        if (state.libraryArtists.isEmpty() && !state.isLibraryArtistsLoading && !state.isLibraryArtistsLoadingMore) {
            loadLibraryArtists(page = 1, append = false)
        }
    }

    fun retryLibraryArtists() {
        loadLibraryArtists(page = 1, append = false)
    }

    fun loadMoreLibraryArtists() {
        val state = _uiState.value
        if (!state.libraryArtistsHasMore || state.isLibraryArtistsLoading || state.isLibraryArtistsLoadingMore) return
        loadLibraryArtists(page = state.libraryArtistsPage + 1, append = true)
    }

    fun loadLibraryIfNeeded() {
        loadPlaylistsIfNeeded()
        loadLibraryArtistsIfNeeded()
    }

    /**
     * Line breaks are stripped first, so pasted text cannot span lines. Each change cancels the
     * previous pending job, so only a query left unchanged for SEARCH_DEBOUNCE_MS reaches search.
     * A blank query clears results and the loading flag at once and sends no request.
     */
    fun onSearchQueryChange(query: String) {
        val normalizedQuery = query.withoutLineBreaks()
        _uiState.value = _uiState.value.copy(
            searchQuery = normalizedQuery,
            searchError = null,
        )
        searchJob?.cancel()

        if (normalizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                isSearchLoading = false,
                searchError = null,
                searchResults = null,
            )
            return
        }

        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            search(normalizedQuery)
        }
    }

    /**
     * Retry reuses the stored query and skips the debounce delay.
     */
    fun retrySearch() {
        val query = _uiState.value.searchQuery
        if (query.isBlank()) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            search(query)
        }
    }

    /**
     * A cached detail is shown at once with no loading flag, and its artist replaces the passed
     * card. Otherwise the card alone is shown while loadArtistDetail fetches the rest.
     */
    fun openArtist(artist: ArtistCard) {
        val cachedDetail = artistDetailCache[artist.id]
        _uiState.value = _uiState.value.copy(
            selectedArtist = cachedDetail?.artist ?: artist,
            artistDetail = cachedDetail,
            isArtistDetailLoading = cachedDetail == null,
            artistDetailError = null,
        )

        if (cachedDetail == null) {
            loadArtistDetail(artist.id)
        }
    }

    // Closing the artist also closes any release opened from it.
    fun closeArtistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedArtist = null,
            artistDetail = null,
            isArtistDetailLoading = false,
            artistDetailError = null,
            selectedRelease = null,
            releaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailError = null,
        )
    }

    fun retryArtistDetail() {
        val artist = _uiState.value.selectedArtist ?: return
        loadArtistDetail(artist.id)
    }

    /**
     * The cached release detail is given the tapped card's cover first, so the artwork the user
     * tapped stays the same even if the cached copy came from another card.
     */
    fun openRelease(release: ReleaseCard) {
        val cachedDetail = releaseDetailCache[release.id]?.withPreferredReleaseArtwork(release)
        _uiState.value = _uiState.value.copy(
            selectedRelease = cachedDetail?.release ?: release,
            releaseDetail = cachedDetail,
            isReleaseDetailLoading = cachedDetail == null,
            releaseDetailError = null,
        )

        if (cachedDetail == null) {
            loadReleaseDetail(release.id)
        }
    }

    /**
     * Only the release is closed; any artist opened beneath it stays selected.
     */
    fun closeReleaseDetail() {
        _uiState.value = _uiState.value.copy(
            selectedRelease = null,
            releaseDetail = null,
            isReleaseDetailLoading = false,
            releaseDetailError = null,
        )
    }

    fun openPlaylist(playlist: PlaylistCard) {
        val cachedDetail = playlistDetailCache[playlist.id]
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = cachedDetail?.playlist ?: playlist,
            playlistDetail = cachedDetail,
            isPlaylistDetailLoading = cachedDetail == null,
            playlistDetailError = null,
        )

        if (cachedDetail == null) {
            loadPlaylistDetail(playlist.id)
        }
    }

    fun closePlaylistDetail() {
        _uiState.value = _uiState.value.copy(
            selectedPlaylist = null,
            playlistDetail = null,
            isPlaylistDetailLoading = false,
            playlistDetailError = null,
        )
    }

    fun retryPlaylistDetail() {
        val playlist = _uiState.value.selectedPlaylist ?: return
        loadPlaylistDetail(playlist.id)
    }

    fun retryReleaseDetail() {
        val release = _uiState.value.selectedRelease ?: return
        loadReleaseDetail(release.id)
    }

    /**
     * Returns false only when the track has no stream URL and no index was given. With an index,
     * the queue position decides what plays, so the tapped track's URL is not checked.
     */
    fun playTrack(track: TrackCard, queue: List<TrackCard>, index: Int? = null): Boolean {
        if (track.streamUrl.isBlank() && index == null) return false
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            // The remote queue keeps only tracks with a stream URL; an empty queue becomes the
            // tapped track alone. A given index into the queue counts the kept tracks before it;
            // without one, the track's position in the filtered queue is used, else 0. For example,
            // queue [A, B, C] with B tapped sends index 1, and so does index 2 when A has no stream
            // URL. Only an empty filtered queue falls back to the tapped track itself.
            val remoteQueue = queue.ifEmpty { listOf(track) }.filter { it.streamUrl.isNotBlank() }
            val remoteIndex = index?.let { i -> queue.take(i).count { it.streamUrl.isNotBlank() } } ?: remoteQueue.indexOfFirst { it.id == track.id }.takeIf { it >= 0 } ?: 0
            // When remoteIndex lies past the filtered queue, the tapped track is sent as the
            // current track. For example, in queue [A, B] where only A has a URL, index 1 gives
            // remoteIndex 1 against [A], so B is sent.
            val selectedTrack = remoteQueue.getOrNull(remoteIndex) ?: track
            // Shuffle, repeat mode and volume are copied from the last polled remote state,
            // defaulting to false, "off" and 1.0 when nothing has been polled yet.
            sendConnectedCommand(
                targetDeviceId = targetDeviceId,
                command = "play_from_index",
                payload = ConnectedPlaybackState(
                    track = selectedTrack,
                    tracks = remoteQueue,
                    index = remoteIndex,
                    paused = false,
                    positionSeconds = 0.0,
                    durationSeconds = selectedTrack.durationSeconds?.toDouble() ?: 0.0,
                    shuffle = _uiState.value.connectedDevicesState?.remotePlaybackState?.shuffle ?: false,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            return true
        }
        // Locally, an explicit index plays the given queue from that position; otherwise the
        // controller is handed the track and its queue.
        if (index != null) {
            playbackController.playQueue(queue, index)
        } else {
            playbackController.playTrack(track, queue)
        }
        return true
    }

    /**
     * Uses the artist's top tracks, or the featured tracks when there are none, keeping only
     * streamable ones. With shuffle the list is reordered here. playTracks only forwards the flag
     * to a remote device; locally the order alone carries the shuffle.
     */
    fun playArtistTracks(shuffle: Boolean = false): Boolean {
        val detail = _uiState.value.artistDetail ?: return false
        val source = detail.topTracks.ifEmpty { detail.featuredTracks }
            .filter { it.streamUrl.isNotBlank() }
        val queue = if (shuffle) source.shuffled() else source
        return playTracks(queue, shuffle)
    }

    /**
     * An unloaded release gives an empty queue, so playTracks returns false.
     */
    fun playReleaseTracks(shuffle: Boolean = false): Boolean {
        val queue = (_uiState.value.releaseDetail?.tracks ?: emptyList()).filter { it.streamUrl.isNotBlank() }
        val orderedQueue = if (shuffle) queue.shuffled() else queue
        return playTracks(orderedQueue, shuffle)
    }

    fun playPlaylistTracks(shuffle: Boolean = false): Boolean {
        val queue = (_uiState.value.playlistDetail?.tracks ?: emptyList()).filter { it.streamUrl.isNotBlank() }
        val orderedQueue = if (shuffle) queue.shuffled() else queue
        return playTracks(orderedQueue, shuffle)
    }

    /**
     * Returns false for an empty list so callers can tell nothing was playable. The remote path
     * starts at index 0 with the shuffle flag the caller passed.
     */
    private fun playTracks(tracks: List<TrackCard>, shuffle: Boolean = false): Boolean {
        if (tracks.isEmpty()) return false
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            val first = tracks.first()
            sendConnectedCommand(
                targetDeviceId = targetDeviceId,
                command = "play_track",
                payload = ConnectedPlaybackState(
                    track = first,
                    tracks = tracks,
                    index = 0,
                    paused = false,
                    positionSeconds = 0.0,
                    durationSeconds = first.durationSeconds?.toDouble() ?: 0.0,
                    shuffle = shuffle,
                    repeatMode = _uiState.value.connectedDevicesState?.remotePlaybackState?.repeatMode ?: "off",
                    volume = _uiState.value.connectedDevicesState?.remotePlaybackState?.volume ?: 1.0,
                ),
            )
            return true
        }
        playbackController.playQueue(tracks)
        return true
    }

    /**
     * The remote choice rests on the last polled paused flag, which can be up to one poll old. An
     * unknown state counts as playing, so the first tap sends "pause".
     */
    fun togglePlayPause() {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            val paused = _uiState.value.connectedDevicesState?.remotePlaybackState?.paused ?: false
            sendConnectedCommand(targetDeviceId, if (paused) "resume" else "pause")
            return
        }
        playbackController.togglePlayPause()
    }

    /**
     * Current shuffle and repeat are sent with "next" because the receiving side (see
     * handleConnectedCommand) applies them before advancing.
     */
    fun nextTrack() {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            val state = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                targetDeviceId = targetDeviceId,
                command = "next",
                shuffle = state?.shuffle,
                repeatMode = state?.repeatMode,
            )
            return
        }
        playbackController.next()
    }

    fun previousTrack() {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            sendConnectedCommand(targetDeviceId, "prev")
            return
        }
        playbackController.previous()
    }

    /**
     * Both options go out with set_options, since the receiver passes both to setOptions; the
     * current repeat mode travels unchanged. An unknown remote shuffle counts as off, so the first
     * tap turns it on.
     */
    fun toggleShuffle() {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            val state = _uiState.value.connectedDevicesState?.remotePlaybackState
            sendConnectedCommand(
                targetDeviceId = targetDeviceId,
                command = "set_options",
                shuffle = !(state?.shuffle ?: false),
                repeatMode = state?.repeatMode,
            )
            return
        }
        playbackController.setOptions(shuffle = !_uiState.value.playback.shuffle, repeatMode = null)
    }

    // Cycles off, all, one, then off again.
    fun cycleRepeatMode() {
        val targetDeviceId = activeRemoteDeviceId()
        val remoteState = _uiState.value.connectedDevicesState?.remotePlaybackState
        // With a remote target whose state is unknown, the current mode counts as "off", so the
        // first tap asks for "all". Any value other than "off" or "all" leads to "off".
        val currentMode = if (targetDeviceId != null) remoteState?.repeatMode ?: "off" else _uiState.value.playback.repeatMode
        val nextMode = when (currentMode) {
            "off" -> "all"
            "all" -> "one"
            else -> "off"
        }
        if (targetDeviceId != null) {
            sendConnectedCommand(targetDeviceId, "set_options", shuffle = remoteState?.shuffle, repeatMode = nextMode)
            return
        }
        playbackController.setOptions(shuffle = null, repeatMode = nextMode)
    }

    /**
     * The Float is widened to Double for both paths; no range check is made here.
     */
    fun setVolume(volume: Float) {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            sendConnectedCommand(targetDeviceId, "set_volume", volume = volume.toDouble())
            return
        }
        playbackController.setVolume(volume.toDouble())
    }

    /**
     * On success the returned devices state goes through applyConnectedDevicesState, which may
     * pause local playback. A failure only sets connectedDevicesError.
     */
    fun setActiveDevice(deviceId: String) {
        viewModelScope.launch {
            playerRepository.setActiveDevice(deviceId)
                .onSuccess { applyConnectedDevicesState(it) }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to switch active device")
                }
        }
    }

    /**
     * Same success and failure handling as setActiveDevice.
     */
    fun createJam() {
        viewModelScope.launch {
            playerRepository.createJam()
                .onSuccess { applyConnectedDevicesState(it) }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to create jam")
                }
        }
    }

    fun joinJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.joinJam(jamId)
                .onSuccess { applyConnectedDevicesState(it) }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to join jam")
                }
        }
    }

    fun leaveJam(jamId: String) {
        viewModelScope.launch {
            playerRepository.leaveJam(jamId)
                .onSuccess { applyConnectedDevicesState(it) }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to leave jam")
                }
        }
    }

    /**
     * Same debounce pattern as search, with JAM_INVITE_SEARCH_DEBOUNCE_MS. Typing also clears any
     * devices error shown.
     */
    fun onJamInviteQueryChange(query: String) {
        val normalizedQuery = query.withoutLineBreaks()
        _uiState.value = _uiState.value.copy(
            jamInviteQuery = normalizedQuery,
            connectedDevicesError = null,
        )
        jamInviteSearchJob?.cancel()

        if (normalizedQuery.isBlank()) {
            _uiState.value = _uiState.value.copy(
                jamInviteUsers = emptyList(),
                isJamInviteSearchLoading = false,
            )
            return
        }

        jamInviteSearchJob = viewModelScope.launch {
            delay(JAM_INVITE_SEARCH_DEBOUNCE_MS)
            searchJamInviteUsers(normalizedQuery)
        }
    }

    /**
     * After a successful invite the search field, results and loading flag are cleared, so the
     * invite list closes empty.
     */
    fun inviteToJam(jamId: String, userId: Long) {
        viewModelScope.launch {
            playerRepository.inviteToJam(jamId, listOf(userId))
                .onSuccess { devicesState ->
                    applyConnectedDevicesState(devicesState)
                    _uiState.value = _uiState.value.copy(
                        jamInviteQuery = "",
                        jamInviteUsers = emptyList(),
                        isJamInviteSearchLoading = false,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to invite user")
                }
        }
    }

    /**
     * A remote seek needs a known positive duration; otherwise the call is dropped. Progress is
     * clamped to 0..1 and scaled to seconds: 0.25 of a 200-second track sends time 50.0. The local
     * path passes progress unclamped.
     */
    fun seekToPlaybackProgress(progress: Float) {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            val durationSeconds = _uiState.value.connectedDevicesState?.remotePlaybackState?.durationSeconds
                ?.takeIf { it > 0.0 }
                ?: return
            sendConnectedCommand(
                targetDeviceId = targetDeviceId,
                command = "seek",
                time = progress.coerceIn(0f, 1f) * durationSeconds,
            )
            return
        }
        playbackController.seekToProgress(progress)
    }

    /**
     * Null or blank URLs, already loaded URLs and URLs in flight are skipped. A loaded URL naming
     * the same canonical resource lends its bitmap without a request. Otherwise the URL is marked
     * loading and fetched.
     */
    fun loadMediaImage(url: String?) {
        val normalizedUrl = url?.takeIf { it.isNotBlank() } ?: return
        val state = _uiState.value
        if (normalizedUrl in state.mediaImages || normalizedUrl in state.loadingMediaImageUrls) return

        val equivalentBitmap = state.mediaImages.findEquivalentMediaImage(normalizedUrl)
        if (equivalentBitmap != null) {
            _uiState.value = state.copy(
                mediaImages = state.mediaImages + (normalizedUrl to equivalentBitmap),
            )
            return
        }

        _uiState.value = state.copy(
            loadingMediaImageUrls = state.loadingMediaImageUrls + normalizedUrl,
        )
        viewModelScope.launch {
            mediaImageLoader.load(normalizedUrl)
                .onSuccess { bitmap ->
                    _uiState.value = _uiState.value.let { latest ->
                        latest.copy(mediaImages = latest.mediaImages + (normalizedUrl to bitmap))
                    }
                }
            // The loading mark is cleared whether or not the load succeeded, so a failed URL can
            // be requested again later. The latest state is reread because other updates may have
            // landed during the suspension.
            _uiState.value = _uiState.value.let { latest ->
                latest.copy(loadingMediaImageUrls = latest.loadingMediaImageUrls - normalizedUrl)
            }
        }
    }

    /**
     * The panel opens at once. A fetch starts only when no history is held and none is loading, so
     * reopening shows the earlier page without refreshing.
     */
    fun openListeningHistory() {
        _uiState.value = _uiState.value.copy(
            isListeningHistoryVisible = true,
        )
        if (_uiState.value.listeningHistory.isEmpty() && !_uiState.value.isListeningHistoryLoading) {
            loadListeningHistory()
        }
    }

    fun closeListeningHistory() {
        _uiState.value = _uiState.value.copy(
            isListeningHistoryVisible = false,
        )
    }

    fun retryListeningHistory() {
        loadListeningHistory()
    }

    /**
     * The result of authRepository.logout is not checked: isLoggedOut becomes true once the call
     * returns.
     */
    fun logout() {
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoggingOut = true,
            )
            authRepository.logout()
            _uiState.value = _uiState.value.copy(
                isLoggingOut = false,
                isLoggedOut = true,
            )
        }
    }

    /**
     * The change shows at once, and the server's answer sets the final value. For example, with
     * likes {1, 2}, toggling 2 shows {1}; if the server answers liked, 2 is added back. On failure
     * the snapshot taken before the tap is restored.
     */
    fun toggleLike(trackId: Long) {
        val before = _uiState.value.likedTrackIds
        val optimistic = if (trackId in before) before - trackId else before + trackId
        _uiState.value = _uiState.value.copy(
            likedTrackIds = optimistic,
        )
        viewModelScope.launch {
            playerRepository.toggleLike(trackId)
                .onSuccess { isLiked ->
                    val confirmed = if (isLiked) {
                        _uiState.value.likedTrackIds + trackId
                    } else {
                        _uiState.value.likedTrackIds - trackId
                    }
                    _uiState.value = _uiState.value.copy(likedTrackIds = confirmed)
                }
                .onFailure {
                    _uiState.value = _uiState.value.copy(
                        likedTrackIds = before,
                    )
                }
        }
    }

    /**
     * Reads the current snapshot, so callers do not get later changes unless they call again.
     */
    fun isTrackLiked(trackId: Long): Boolean {
        return trackId in _uiState.value.likedTrackIds
    }

    /**
     * A remote target gets a one-track list with queue_add_next, which its handler passes to
     * addNext.
     */
    fun addToPlayNext(track: TrackCard) {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            sendConnectedCommand(targetDeviceId, "queue_add_next", tracks = listOf(track))
            return
        }
        playbackController.addNext(track)
    }

    fun addToQueueEnd(track: TrackCard) {
        val targetDeviceId = activeRemoteDeviceId()
        if (targetDeviceId != null) {
            sendConnectedCommand(targetDeviceId, "queue_add_end", tracks = listOf(track))
            return
        }
        playbackController.addToEnd(track)
    }

    /**
     * Only a successful share result is emitted on shareEvent; failures are dropped silently.
     */
    fun shareTrack(track: TrackCard) {
        viewModelScope.launch {
            playerRepository.shareTrack(track.id, track.title)
                .onSuccess { _shareEvent.tryEmit(it) }
        }
    }

    /**
     * Returns early while a load runs. The outcome is merged into the latest state, since other
     * fields may have changed during the request.
     */
    fun loadPlaylists() {
        if (_uiState.value.isPlaylistsLoading) return
        _uiState.value = _uiState.value.copy(
            isPlaylistsLoading = true,
            playlistsError = null,
        )
        viewModelScope.launch {
            playerRepository.getPlaylists()
                .onSuccess { playlists ->
                    _uiState.value = _uiState.value.let { latest ->
                        latest.copy(
                            isPlaylistsLoading = false,
                            playlists = playlists,
                            playlistsError = null,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.let { latest ->
                        latest.copy(
                            isPlaylistsLoading = false,
                            playlistsError = error.message ?: "Unable to load playlists",
                        )
                    }
                }
        }
    }

    fun loadPlaylistsIfNeeded() {
        val state = _uiState.value
        if (state.playlists.isEmpty() && !state.isPlaylistsLoading) {
            loadPlaylists()
        }
    }

    /**
     * The repository result is ignored, and no state is updated after adding.
     */
    fun addTrackToPlaylist(trackId: Long, playlistId: Long) {
        viewModelScope.launch {
            playerRepository.addTracksToPlaylist(playlistId, listOf(trackId))
        }
    }

    /**
     * Reached through onTrackPlayReported; the outcome is only logged and never reaches the UI
     * state.
     */
    private fun reportListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean,
    ) {
        viewModelScope.launch {
            playerRepository.recordListeningHistory(trackId, startedAt, durationListened, completed)
                .onSuccess {
                    Log.d(
                        PLAYER_VIEW_MODEL_TAG,
                        "Recorded play history: trackId=$trackId duration=$durationListened completed=$completed",
                    )
                }
                .onFailure { error ->
                    Log.w(
                        PLAYER_VIEW_MODEL_TAG,
                        "Failed to record play history: trackId=$trackId duration=$durationListened completed=$completed",
                        error,
                    )
                }
        }
    }

    /**
     * On failure the liked set stays as it was, so tracks show as not liked.
     */
    private fun loadLikedTrackIds() {
        viewModelScope.launch {
            playerRepository.getLikedTrackIds()
                .onSuccess { likedTrackIds ->
                    _uiState.value = _uiState.value.copy(likedTrackIds = likedTrackIds)
                }
        }
    }

    /**
     * Always asks for page 1 with 20 items and replaces any list already held.
     */
    private fun loadListeningHistory() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isListeningHistoryLoading = true,
                listeningHistoryError = null,
            )
            playerRepository.getListeningHistory(page = 1, limit = 20)
                .onSuccess { page ->
                    _uiState.value = _uiState.value.copy(
                        isListeningHistoryLoading = false,
                        listeningHistory = page.items,
                        listeningHistoryTotal = page.total,
                        listeningHistoryError = null,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isListeningHistoryLoading = false,
                        listeningHistoryError = error.message ?: "Unable to load listening history",
                    )
                }
        }
    }

    /**
     * Mirrors every controller state into playback, which the remote checks and
     * toConnectedPlaybackState read.
     */
    private fun observePlayback() {
        viewModelScope.launch {
            playbackController.state.collect { playbackState ->
                _uiState.value = _uiState.value.copy(playback = playbackState)
            }
        }
    }

    /**
     * The loop runs until viewModelScope is cancelled. The delay comes after each poll completes,
     * so polls never overlap, and the gap is one poll's duration plus CONNECTED_DEVICES_POLL_MS.
     */
    private fun startConnectedDevicesPolling() {
        viewModelScope.launch {
            while (true) {
                pollConnectedDevices()
                delay(CONNECTED_DEVICES_POLL_MS)
            }
        }
    }

    private suspend fun pollConnectedDevices() {
        val currentState = _uiState.value
        // Only the active, non-jam-controlled device reports its own playback.
        val shouldReportPlayback = currentState.connectedDevicesState?.isCurrentDeviceActive == true &&
            !currentState.connectedDevicesState.isControllingRemoteJam
        // The state is also null when nothing is playing or the queue is empty, because of
        // toConnectedPlaybackState.
        val reportedPlaybackState = if (shouldReportPlayback) {
            currentState.playback.toConnectedPlaybackState()
        } else {
            null
        }
        // The current jam id goes with the poll. The result pairs the fresh devices state with the
        // commands waiting for this device, which run in the order received.
        playerRepository
            .pollConnectedDevice(reportedPlaybackState, currentState.connectedDevicesState?.currentJamId)
            .onSuccess { result ->
                applyConnectedDevicesState(result.first)
                result.second.forEach { command ->
                    if (shouldHandleConnectedCommand(command)) {
                        handleConnectedCommand(command)
                    }
                }
            }
            .onFailure { error ->
                _uiState.value = _uiState.value.copy(connectedDevicesError = error.message ?: "Unable to poll connected devices")
            }
    }

    /**
     * Pauses local playback when this device stops being the active one, or when it starts
     * controlling someone else's jam, and only if a track is loaded. Example: active before,
     * inactive now, so pause.
     */
    private fun applyConnectedDevicesState(devicesState: ConnectedDevicesState) {
        val isActiveDeviceChangedAway = wasCurrentDeviceActive && !devicesState.isCurrentDeviceActive
        val isJamControlStarted = devicesState.isControllingRemoteJam && !wasControllingRemoteJam
        _uiState.value = _uiState.value.copy(
            connectedDevicesState = devicesState,
            connectedDevicesError = null,
        )
        // The flags are stored right after the state write, so the next call compares against this
        // state.
        wasCurrentDeviceActive = devicesState.isCurrentDeviceActive
        wasControllingRemoteJam = devicesState.isControllingRemoteJam
        if ((isActiveDeviceChangedAway || isJamControlStarted) && _uiState.value.playback.currentTrack != null) {
            playbackController.pause()
        }
    }

    /**
     * Gives the device that commands go to, or null to play locally. While controlling a remote
     * jam it returns the active device, else this device's own id, so commands still go through
     * the server. Outside a jam it is null when no device is active or the active one is this
     * device.
     */
    private fun activeRemoteDeviceId(): String? {
        val devices = _uiState.value.connectedDevicesState ?: return null
        if (devices.isControllingRemoteJam) {
            return devices.activeDeviceId ?: devices.deviceId
        }
        val activeDeviceId = devices.activeDeviceId ?: return null
        return activeDeviceId.takeIf { it != devices.deviceId }
    }

    // Remembers recent command ids so a command delivered twice is handled once.
    private fun shouldHandleConnectedCommand(command: ConnectedCommand): Boolean {
        // Commands without an id always run. Once more than CONNECTED_COMMAND_ID_CACHE_SIZE ids
        // are held, the oldest are dropped: the 129th id evicts the first, which could then run
        // again.
        val commandId = command.id ?: return true
        if (!handledConnectedCommandIdSet.add(commandId)) return false
        handledConnectedCommandIds.addLast(commandId)
        while (handledConnectedCommandIds.size > CONNECTED_COMMAND_ID_CACHE_SIZE) {
            handledConnectedCommandIdSet.remove(handledConnectedCommandIds.removeFirst())
        }
        return true
    }

    /**
     * Unknown command names are ignored. A missing playback state, time, volume or index skips its
     * command.
     */
    private fun handleConnectedCommand(command: ConnectedCommand) {
        val payload = command.payload
        when (command.command) {
            "play_track",
            "play_from_index",
            "transfer_state",
            -> payload.playbackState?.let(playbackController::playConnectedState)
            "pause" -> playbackController.pause()
            "resume" -> playbackController.resume()
            "next" -> {
                playbackController.setOptions(shuffle = payload.shuffle, repeatMode = payload.repeatMode)
                playbackController.next()
            }
            "prev" -> playbackController.previous()
            "seek" -> payload.time?.let(playbackController::seekToSeconds)
            "set_options" -> playbackController.setOptions(
                shuffle = payload.shuffle,
                repeatMode = payload.repeatMode,
            )
            "set_volume" -> payload.volume?.let(playbackController::setVolume)
            "queue_add_next" -> playbackController.addNext(payload.tracks)
            "queue_add_end" -> playbackController.addToEnd(payload.tracks)
            "queue_remove" -> payload.index?.let(playbackController::removeQueueIndex)
            "queue_clear" -> playbackController.clearQueue()
            "queue_move" -> {
                // Both indices must be present; return leaves handleConnectedCommand without
                // moving anything.
                val fromIndex = payload.fromIndex ?: return
                val toIndex = payload.toIndex ?: return
                playbackController.moveQueueItem(fromIndex, toIndex)
            }
        }
    }

    /**
     * Fire-and-forget: the jam id is read when the coroutine runs, not when the action was taken,
     * and only a failure reaches the state, as connectedDevicesError.
     */
    private fun sendConnectedCommand(
        targetDeviceId: String,
        command: String,
        payload: ConnectedPlaybackState? = null,
        tracks: List<TrackCard> = emptyList(),
        time: Double? = null,
        volume: Double? = null,
        shuffle: Boolean? = null,
        repeatMode: String? = null,
    ) {
        viewModelScope.launch {
            val currentState = _uiState.value.connectedDevicesState
            // Inside a jam the command goes to the jam instead of a single device.
            val result = if (currentState?.currentJamId != null) {
                playerRepository.sendConnectedDeviceCommand(
                    targetDeviceId = null,
                    jamId = currentState.currentJamId,
                    command = command,
                    payload = payload,
                    tracks = tracks,
                    time = time,
                    volume = volume,
                    shuffle = shuffle,
                    repeatMode = repeatMode,
                )
            } else {
                playerRepository.sendConnectedDeviceCommand(
                    targetDeviceId = targetDeviceId,
                    jamId = null,
                    command = command,
                    payload = payload,
                    tracks = tracks,
                    time = time,
                    volume = volume,
                    shuffle = shuffle,
                    repeatMode = repeatMode,
                )
            }
            result.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    connectedDevicesError = error.message ?: "Unable to send device command",
                )
            }
        }
    }

    /**
     * The first state update happens inside the coroutine. A fresh load resets hasMore to true and
     * clears loadingMore, so a retry works after the list had ended.
     */
    private fun loadGlobalArtists(page: Int, append: Boolean) {
        viewModelScope.launch {
            val state = _uiState.value
            _uiState.value = if (append) {
                state.copy(
                    isGlobalArtistsLoadingMore = true,
                    globalArtistsError = null,
                )
            } else {
                state.copy(
                    globalArtistsHasMore = true,
                    isGlobalArtistsLoading = true,
                    isGlobalArtistsLoadingMore = false,
                    globalArtistsError = null,
                )
            }

            playerRepository.getArtists(page = page, limit = ARTIST_PAGE_SIZE, mine = false)
                .onSuccess { artistPage ->
                    val current = if (append) _uiState.value.globalArtists else emptyList()
                    _uiState.value = _uiState.value.copy(
                        isGlobalArtistsLoading = false,
                        isGlobalArtistsLoadingMore = false,
                        globalArtists = (current + artistPage.items).distinctBy { it.id },
                        globalArtistsTotal = artistPage.total,
                        globalArtistsPage = artistPage.page,
                        globalArtistsHasMore = artistPage.hasMore,
                        globalArtistsError = null,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isGlobalArtistsLoading = false,
                        isGlobalArtistsLoadingMore = false,
                        globalArtistsError = error.message ?: "Unable to load artists",
                    )
                }
        }
    }

    /**
     * Same flow as loadGlobalArtists but with mine = true, feeding the library fields.
     */
    private fun loadLibraryArtists(page: Int, append: Boolean) {
        viewModelScope.launch {
            val state = _uiState.value
            _uiState.value = if (append) {
                state.copy(
                    isLibraryArtistsLoadingMore = true,
                    libraryArtistsError = null,
                )
            } else {
                state.copy(
                    libraryArtistsHasMore = true,
                    isLibraryArtistsLoading = true,
                    isLibraryArtistsLoadingMore = false,
                    libraryArtistsError = null,
                )
            }

            playerRepository.getArtists(page = page, limit = ARTIST_PAGE_SIZE, mine = true)
                .onSuccess { artistPage ->
                    val current = if (append) _uiState.value.libraryArtists else emptyList()
                    _uiState.value = _uiState.value.copy(
                        isLibraryArtistsLoading = false,
                        isLibraryArtistsLoadingMore = false,
                        libraryArtists = (current + artistPage.items).distinctBy { it.id },
                        libraryArtistsTotal = artistPage.total,
                        libraryArtistsPage = artistPage.page,
                        libraryArtistsHasMore = artistPage.hasMore,
                        libraryArtistsError = null,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isLibraryArtistsLoading = false,
                        isLibraryArtistsLoadingMore = false,
                        libraryArtistsError = error.message ?: "Unable to load library artists",
                    )
                }
        }
    }

    /**
     * The query is checked against the current text before sending and again on the answer, so an
     * older response cannot overwrite results for newer text.
     */
    private suspend fun search(query: String) {
        if (query != _uiState.value.searchQuery || query.isBlank()) return

        _uiState.value = _uiState.value.copy(
            isSearchLoading = true,
            searchError = null,
        )

        playerRepository.search(query = query, limit = SEARCH_LIMIT)
            .onSuccess { results ->
                if (query == _uiState.value.searchQuery) {
                    // Returned artists are swapped for richer cards already known by id. Artists
                    // still without artwork are then fetched in the background.
                    val searchResults = results.withArtistCards(cachedSearchArtistCards())
                    _uiState.value = _uiState.value.copy(
                        isSearchLoading = false,
                        searchResults = searchResults,
                        searchError = null,
                    )
                    loadMissingSearchArtistImages(query, searchResults)
                }
            }
            .onFailure { error ->
                if (query == _uiState.value.searchQuery) {
                    _uiState.value = _uiState.value.copy(
                        isSearchLoading = false,
                        searchError = error.message ?: "Unable to search",
                    )
                }
            }
    }

    /**
     * The loading flag is set again here, which makes a retry show the spinner even after an
     * error.
     */
    private fun loadArtistDetail(artistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isArtistDetailLoading = true,
                artistDetailError = null,
            )

            playerRepository.getArtistDetail(artistId)
                .onSuccess { detail ->
                    artistDetailCache[artistId] = detail
                    // A late answer for an artist that is no longer open is only cached.
                    if (_uiState.value.selectedArtist?.id != artistId) return@onSuccess
                    _uiState.value = _uiState.value.copy(
                        isArtistDetailLoading = false,
                        selectedArtist = detail.artist,
                        artistDetail = detail,
                        artistDetailError = null,
                    )
                }
                .onFailure { error ->
                    if (_uiState.value.selectedArtist?.id != artistId) return@onFailure
                    _uiState.value = _uiState.value.copy(
                        isArtistDetailLoading = false,
                        artistDetailError = error.message ?: "Unable to load artist",
                    )
                }
        }
    }

    // Fetches details for search artists without artwork so their images can be filled in.
    private fun loadMissingSearchArtistImages(
        query: String,
        searchResults: SearchResults,
    ) {
        // Artists whose detail is cached or who appear in the global list are skipped.
        val cachedArtistIds = artistDetailCache.keys + _uiState.value.globalArtists.map { it.id }

        (searchResults.artistMatches + searchResults.trackArtists)
            .asSequence()
            .filter { it.imageUrl.isNullOrBlank() }
            .distinctBy { it.id }
            .filterNot { it.id in cachedArtistIds }
            .take(SEARCH_ARTIST_IMAGE_LIMIT)
            .toList()
            .forEach { artist ->
                viewModelScope.launch {
                    playerRepository.getArtistDetail(artist.id)
                        .onSuccess { detail ->
                            artistDetailCache[artist.id] = detail
                            // Results are patched only while the query is unchanged, but every
                            // fetched detail is cached for later searches.
                            if (query == _uiState.value.searchQuery) {
                                _uiState.value.searchResults?.let { currentResults ->
                                    _uiState.value = _uiState.value.copy(
                                        searchResults = currentResults.withArtistCards(
                                            mapOf(detail.artist.id to detail.artist),
                                        ),
                                    )
                                }
                            }
                        }
                }
            }
    }

    /**
     * With map +, later maps win: for the same id, a detail-cache artist overrides a library card,
     * which overrides a global card.
     */
    private fun cachedSearchArtistCards(): Map<Long, ArtistCard> {
        return _uiState.value.globalArtists.associateBy { it.id } +
            _uiState.value.libraryArtists.associateBy { it.id } +
            artistDetailCache.values.map { it.artist }.associateBy { it.id }
    }

    private fun loadReleaseDetail(releaseId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isReleaseDetailLoading = true,
                releaseDetailError = null,
            )

            // The card currently selected supplies the preferred artwork, and the cache stores
            // that version, so openRelease reapplies its own card's cover over it.
            playerRepository.getReleaseDetail(releaseId)
                .onSuccess { detail ->
                    val releaseDetail = _uiState.value.selectedRelease
                        ?.let { detail.withPreferredReleaseArtwork(it) }
                        ?: detail
                    releaseDetailCache[releaseId] = releaseDetail
                    // A late answer for a release that is no longer open is only cached.
                    if (_uiState.value.selectedRelease?.id != releaseId) return@onSuccess
                    _uiState.value = _uiState.value.copy(
                        isReleaseDetailLoading = false,
                        selectedRelease = releaseDetail.release,
                        releaseDetail = releaseDetail,
                        releaseDetailError = null,
                    )
                }
                .onFailure { error ->
                    if (_uiState.value.selectedRelease?.id != releaseId) return@onFailure
                    _uiState.value = _uiState.value.copy(
                        isReleaseDetailLoading = false,
                        releaseDetailError = error.message ?: "Unable to load release",
                    )
                }
        }
    }

    /**
     * Same flow as loadArtistDetail: the detail is always cached and applied only while its
     * playlist is still selected.
     */
    private fun loadPlaylistDetail(playlistId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isPlaylistDetailLoading = true,
                playlistDetailError = null,
            )

            playerRepository.getPlaylistDetail(playlistId)
                .onSuccess { detail ->
                    playlistDetailCache[playlistId] = detail
                    // A late answer for a playlist that is no longer open is only cached.
                    if (_uiState.value.selectedPlaylist?.id != playlistId) return@onSuccess
                    _uiState.value = _uiState.value.copy(
                        isPlaylistDetailLoading = false,
                        selectedPlaylist = detail.playlist,
                        playlistDetail = detail,
                        playlistDetailError = null,
                    )
                }
                .onFailure { error ->
                    if (_uiState.value.selectedPlaylist?.id != playlistId) return@onFailure
                    _uiState.value = _uiState.value.copy(
                        isPlaylistDetailLoading = false,
                        playlistDetailError = error.message ?: "Unable to load playlist",
                    )
                }
        }
    }

    /**
     * Times are milliseconds: 300 ms search debounce, 250 ms invite debounce, 750 ms between
     * polls. Also 60 artists per page, 30 search results, 12 artist image lookups per search and
     * 128 remembered command ids.
     */
    private companion object {
        const val PLAYER_VIEW_MODEL_TAG = "PlayerViewModel"
        const val ARTIST_PAGE_SIZE = 60
        const val SEARCH_DEBOUNCE_MS = 300L
        const val JAM_INVITE_SEARCH_DEBOUNCE_MS = 250L
        const val CONNECTED_DEVICES_POLL_MS = 750L
        const val SEARCH_LIMIT = 30
        const val SEARCH_ARTIST_IMAGE_LIMIT = 12
        const val CONNECTED_COMMAND_ID_CACHE_SIZE = 128
    }
}

/**
 * Takes the jam matching currentJamId, else the first jam marked active. It is true only when this
 * user is a member but not the owner, and false when no jam is found.
 */
internal val ConnectedDevicesState.isControllingRemoteJam: Boolean
    get() {
        val activeJam =
            jams.firstOrNull { it.id == currentJamId }
                ?: jams.firstOrNull { it.isActive }
                ?: return false
        return activeJam.isMember && !activeJam.isOwner
    }

/**
 * Null when no track is loaded or the queue is empty, so the poll reports nothing. A negative
 * index is clamped to 0, and milliseconds become seconds: 90500 ms gives 90.5.
 */
internal fun AudioPlaybackState.toConnectedPlaybackState(): ConnectedPlaybackState? {
    val track = currentTrack ?: return null
    if (queue.isEmpty()) return null
    return ConnectedPlaybackState(
        track = track,
        tracks = queue,
        index = currentIndex.coerceAtLeast(0),
        positionSeconds = positionMs / 1000.0,
        durationSeconds = durationMs / 1000.0,
        paused = !isPlaying,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume.toDouble(),
    )
}

/**
 * Each card is replaced by the map's card with the same id, if one exists. An empty map returns
 * the same instance unchanged.
 */
internal fun SearchResults.withArtistCards(artistCards: Map<Long, ArtistCard>): SearchResults {
    if (artistCards.isEmpty()) return this
    return copy(
        artistMatches = artistMatches.map { artistCards[it.id] ?: it },
        trackArtists = trackArtists.map { artistCards[it.id] ?: it },
    )
}

/**
 * Only carriage returns and line feeds are removed; spaces and other whitespace stay.
 */
internal fun String.withoutLineBreaks(): String = replace("\r", "").replace("\n", "")

/**
 * Returned unchanged when the preferred card has no cover or is a different release. Example:
 * release cover X and preferred cover Y; a track with no cover, or with the same resource as X,
 * gets Y, and a track with its own art keeps it.
 */
internal fun ReleaseDetail.withPreferredReleaseArtwork(preferred: ReleaseCard): ReleaseDetail {
    val preferredCoverUrl = preferred.coverUrl?.takeIf { it.isNotBlank() } ?: return this
    if (release.id != preferred.id) return this
    val originalReleaseCoverUrl = release.coverUrl
    return copy(
        release = release.copy(coverUrl = preferredCoverUrl),
        // Tracks without artwork or sharing the release's old artwork take the preferred cover.
        tracks = tracks.map { track ->
            if (track.coverUrl.isNullOrBlank() || track.coverUrl.sameMediaImageResource(originalReleaseCoverUrl)) {
                track.copy(coverUrl = preferredCoverUrl)
            } else {
                track
            }
        },
    )
}

/**
 * Null or blank on either side never matches; otherwise the canonicalMediaImageResource forms of
 * the two strings are compared.
 */
private fun String?.sameMediaImageResource(other: String?): Boolean {
    if (isNullOrBlank() || other.isNullOrBlank()) return false
    return canonicalMediaImageResource(this) == canonicalMediaImageResource(other)
}

/**
 * Gives the bitmap of the first entry, in map iteration order, whose key has the same canonical
 * resource as url, or null when none does.
 */
internal fun Map<String, Bitmap>.findEquivalentMediaImage(url: String): Bitmap? {
    val requestedResource = canonicalMediaImageResource(url)
    return entries.firstOrNull { (knownUrl, _) -> canonicalMediaImageResource(knownUrl) == requestedResource }?.value
}
