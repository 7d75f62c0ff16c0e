/*
 * Builds the whole player UI as one composable. It collects the view model's UI state, decides
 * whether to show remote or local playback, and picks the main pane: an open playlist, release or
 * artist detail, in that priority, or else the selected tab. Screen-local flags live in Compose
 * state here: the tab, the profile menu, the full player, its drag offset and the track waiting
 * for a playlist. Detail selections, history visibility and playback live in the view model. Above
 * the column of pane, now-playing bar and bottom navigation, the root Box stacks the profile menu,
 * full player, listening history and add-to-playlist dialog in that order, so each later one
 * paints over the earlier ones.
 */
package com.example.furumi_android.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.playback.AudioPlaybackState

// Player screen: wires the player view model to the screen layout, the tabs,
// the detail panels, the full player overlay and the dialogs.
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel = hiltViewModel(),
    onLoggedOut: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // Derived again on every recomposition from the collected state, and fed to both the
    // now-playing bar and the full player, so the two always show the same source of playback.
    val displayedPlayback = state.displayedPlayback()
    // The tab is saved as its name string, so rememberSaveable can keep it across configuration
    // changes without a custom saver. The next line maps it back and falls back to Global when the
    // saved name matches no entry.
    var selectedTabName by rememberSaveable { mutableStateOf(PlayerTab.Global.name) }
    val selectedTab = PlayerTab.entries.firstOrNull { it.name == selectedTabName } ?: PlayerTab.Global
    var isProfileMenuOpen by rememberSaveable { mutableStateOf(false) }
    // This flag survives recreation, but the drag offset below uses plain remember, so after
    // recreation the overlay reopens with an offset of 0.
    var isFullPlayerOpen by rememberSaveable { mutableStateOf(false) }
    var fullPlayerDragOffset by remember { mutableFloatStateOf(0f) }

    // True whenever at least one closable layer is showing. Each condition here has a matching
    // branch in the back handler, so an enabled handler always has a layer to close. With none
    // open, back presses go to the next handler in line.
    val hasInternalScreen = state.selectedPlaylist != null ||
        state.selectedRelease != null ||
        state.selectedArtist != null ||
        isFullPlayerOpen ||
        isProfileMenuOpen ||
        state.isListeningHistoryVisible

    BackHandler(enabled = hasInternalScreen) {
        // Each back press closes exactly one layer, in this order: listening history (drawn above
        // the rest), full player, profile menu, then playlist, release and artist detail.
        when {
            state.isListeningHistoryVisible -> viewModel.closeListeningHistory()
            isFullPlayerOpen -> isFullPlayerOpen = false
            isProfileMenuOpen -> isProfileMenuOpen = false
            state.selectedPlaylist != null -> viewModel.closePlaylistDetail()
            state.selectedRelease != null -> viewModel.closeReleaseDetail()
            state.selectedArtist != null -> viewModel.closeArtistDetail()
        }
    }
    // Non-null while the add-to-playlist dialog is open for that track. It uses plain remember, so
    // a pending dialog is not restored after recreation.
    var trackToAddToPlaylist by remember { mutableStateOf<TrackCard?>(null) }

    val context = LocalContext.current
    // Keyed on the flag, so the effect restarts when it changes. onLoggedOut runs when the flag
    // becomes true, or at once if it is already true on first composition.
    LaunchedEffect(state.isLoggedOut) { if (state.isLoggedOut) onLoggedOut() }
    // Keyed on Unit, so collection starts once and keeps the context captured at launch. It is
    // cancelled only when PlayerScreen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.shareEvent.collect(ShareTrackCollector(context))
    }

    // Remembered once. It reads and writes the delegated state, so it always sees the current menu
    // flag. It returns Offset.Zero, so it consumes nothing and children scroll as usual. Only drag
    // scrolls close the open profile menu; other scroll sources leave it alone.
    val scrollCollapse = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (isProfileMenuOpen && source == NestedScrollSource.Drag) isProfileMenuOpen = false
                return Offset.Zero
            }
        }
    }

    // Root window shell: one lowest surface and one safe-drawing inset owner for
    // status bar, navigation, gesture navigation, and display cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .nestedScroll(scrollCollapse),
        contentAlignment = Alignment.TopStart,
    ) {
        // The pane gets weight 1f, so it fills whatever height the now-playing bar and bottom
        // navigation leave.
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Shared by the three tab contents so that each can open or close the same profile
                // menu.
                val toggleProfileMenu = { isProfileMenuOpen = !isProfileMenuOpen }
                // Kept outside the branches so the artist detail keeps its scroll position.
                val artistScrollState = rememberScrollState()
                // Branch order sets the priority. When both a release and an artist are selected,
                // the release is shown. Closing it reveals the artist again with its scroll
                // position kept.
                when {
                    state.selectedPlaylist != null -> {
                        // Created inside the branch, so the playlist's scroll position resets each
                        // time this branch is entered again.
                        val scrollState = rememberScrollState()
                        Box(Modifier.fillMaxSize().verticalScroll(scrollState)) {
                            PlaylistDetailContent(
                                state,
                                viewModel::closePlaylistDetail,
                                viewModel::retryPlaylistDetail,
                                viewModel::loadMediaImage,
                                { viewModel.playPlaylistTracks(shuffle = false) },
                                { viewModel.playPlaylistTracks(shuffle = true) },
                                { track -> viewModel.playTrack(track, state.playlistDetail?.tracks.orEmpty()) },
                                viewModel::toggleLike,
                                viewModel::addToPlayNext,
                                viewModel::addToQueueEnd,
                                viewModel::shareTrack,
                                { trackToAddToPlaylist = it },
                            )
                        }
                    }
                    state.selectedRelease != null -> {
                        val scrollState = rememberScrollState()
                        Box(Modifier.fillMaxSize().verticalScroll(scrollState)) {
                            ReleaseDetailContent(
                                state,
                                viewModel::closeReleaseDetail,
                                viewModel::retryReleaseDetail,
                                viewModel::loadMediaImage,
                                { viewModel.playReleaseTracks(shuffle = false) },
                                { viewModel.playReleaseTracks(shuffle = true) },
                                { track -> viewModel.playTrack(track, state.releaseDetail?.tracks.orEmpty()) },
                                viewModel::toggleLike,
                                viewModel::addToPlayNext,
                                viewModel::addToQueueEnd,
                                viewModel::shareTrack,
                                { trackToAddToPlaylist = it },
                            )
                        }
                    }
                    state.selectedArtist != null -> {
                        Box(Modifier.fillMaxSize().verticalScroll(artistScrollState)) {
                            ArtistDetailContent(
                                state,
                                viewModel::closeArtistDetail,
                                viewModel::retryArtistDetail,
                                viewModel::loadMediaImage,
                                { viewModel.playArtistTracks(shuffle = false) },
                                { viewModel.playArtistTracks(shuffle = true) },
                                { track -> viewModel.playTrack(track, state.artistDetail?.let { it.topTracks + it.featuredTracks }.orEmpty()) },
                                viewModel::openRelease,
                                viewModel::toggleLike,
                                viewModel::addToPlayNext,
                                viewModel::addToQueueEnd,
                                viewModel::shareTrack,
                                { trackToAddToPlaylist = it },
                            )
                        }
                    }
                    else -> {
                        when (selectedTab) {
                            PlayerTab.Global -> {
                                // Unlike search, this content is not wrapped in verticalScroll
                                // here. It is also given the load-more callback.
                                GlobalContent(
                                    state,
                                    toggleProfileMenu,
                                    viewModel::retryGlobalArtists,
                                    viewModel::loadMoreGlobalArtists,
                                    viewModel::loadMediaImage,
                                    viewModel::openArtist,
                                )
                            }

                            PlayerTab.Search -> {
                                // Lives inside the tab branch, so switching tabs discards it and
                                // the search results scroll back to the top.
                                val scrollState = rememberScrollState()
                                Box(Modifier.fillMaxSize().verticalScroll(scrollState)) {
                                    SearchContent(
                                        state,
                                        toggleProfileMenu,
                                        viewModel::onSearchQueryChange,
                                        viewModel::retrySearch,
                                        viewModel::openArtist,
                                        viewModel::loadMediaImage,
                                        { track -> viewModel.playTrack(track, state.searchResults?.tracks.orEmpty()) },
                                        viewModel::toggleLike,
                                        viewModel::addToPlayNext,
                                        viewModel::addToQueueEnd,
                                        viewModel::shareTrack,
                                        { trackToAddToPlaylist = it },
                                    )
                                }
                            }

                            PlayerTab.Library -> {
                                Box(Modifier.fillMaxSize()) {
                                    LibraryContent(
                                        state,
                                        toggleProfileMenu,
                                        viewModel::loadLibraryIfNeeded,
                                        viewModel::loadPlaylists,
                                        viewModel::retryLibraryArtists,
                                        viewModel::loadMoreLibraryArtists,
                                        viewModel::openPlaylist,
                                        viewModel::loadMediaImage,
                                        viewModel::openArtist,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The bar appears only while the displayed playback has a current track, which may be
            // a remote device's track.
            displayedPlayback.currentTrack?.let { track ->
                NowPlayingBar(
                    displayedPlayback,
                    mediaImageFor(state.mediaImages, track.coverUrl),
                    state.likedTrackIds.contains(track.id),
                    viewModel::loadMediaImage,
                    {
                        // The offset is reset before opening so the overlay starts in place even
                        // if an earlier drag left a value.
                        fullPlayerDragOffset = 0f
                        isFullPlayerOpen = true
                    },
                    viewModel::togglePlayPause,
                    viewModel::previousTrack,
                    viewModel::nextTrack,
                    { viewModel.toggleLike(track.id) },
                )
            }

            // Any tab tap closes all three details so the tab content shows, even when the tapped
            // tab is already selected.
            BottomPlayerNav(
                selectedTab,
                { tab ->
                    selectedTabName = tab.name
                    viewModel.closePlaylistDetail()
                    viewModel.closeReleaseDetail()
                    viewModel.closeArtistDetail()
                },
            )
        }

        // Floating panels sit above the shell.
        if (isProfileMenuOpen) {
            ProfileMenu(
                state,
                {
                    // The menu is closed first, so the history panel opens alone and one back
                    // press closes it.
                    isProfileMenuOpen = false
                    viewModel.openListeningHistory()
                },
                viewModel::setActiveDevice,
                viewModel::logout,
                Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 20.dp),
            )
        }

        // The extra track check hides the overlay if the track becomes null while the flag stays
        // true. The overlay reappears once a track returns.
        if (isFullPlayerOpen && displayedPlayback.currentTrack != null) {
            FullPlayerOverlay(
                displayedPlayback,
                mediaImageFor(state.mediaImages, displayedPlayback.currentTrack?.coverUrl),
                state.mediaImages,
                state.likedTrackIds,
                viewModel::loadMediaImage,
                fullPlayerDragOffset,
                { fullPlayerDragOffset = it },
                {
                    // Dismissing clears both values, so the next open starts at offset 0.
                    isFullPlayerOpen = false
                    fullPlayerDragOffset = 0f
                },
                viewModel::togglePlayPause,
                viewModel::previousTrack,
                viewModel::nextTrack,
                viewModel::seekToPlaybackProgress,
                { track, index -> viewModel.playTrack(track, displayedPlayback.queue, index) },
                viewModel::toggleLike,
                viewModel::addToPlayNext,
                viewModel::addToQueueEnd,
                viewModel::shareTrack,
                { trackToAddToPlaylist = it },
                { artist ->
                    isFullPlayerOpen = false
                    // The overlay is closed before the artist opens, so the detail pane underneath
                    // becomes visible.
                    viewModel.openArtist(artist)
                },
                state.connectedDevicesState,
                state.connectedDevicesError,
                viewModel::setActiveDevice,
                viewModel::createJam,
                viewModel::joinJam,
                viewModel::leaveJam,
                state.jamInviteQuery,
                state.jamInviteUsers,
                state.isJamInviteSearchLoading,
                viewModel::onJamInviteQueryChange,
                viewModel::inviteToJam,
                onToggleShuffle = viewModel::toggleShuffle,
                onCycleRepeatMode = viewModel::cycleRepeatMode,
                onVolumeChange = viewModel::setVolume,
                // Tracks carry only their release's title, so the release opens when it is among
                // the loaded details.
                release = (listOfNotNull(state.releaseDetail?.release) + state.artistDetail?.releases.orEmpty())
                    .firstOrNull { it.title == displayedPlayback.currentTrack?.releaseTitle },
                onReleaseClick = { release ->
                    isFullPlayerOpen = false
                    viewModel.openRelease(release)
                },
            )
        }

        // Drawn after the full player, so it covers it. This matches the back order, which closes
        // history first.
        if (state.isListeningHistoryVisible) {
            ListeningHistoryPanel(
                state,
                viewModel::closeListeningHistory,
                viewModel::retryListeningHistory,
            )
        }

        // Drawn last, so the dialog sits above every other layer. Choosing a playlist sends the
        // add and closes the dialog at once, without waiting for the result. Dismissing just
        // clears the track.
        trackToAddToPlaylist?.let { track ->
            AddToPlaylistDialog(
                state.playlists,
                state.isPlaylistsLoading,
                viewModel::loadPlaylists,
                { playlistId ->
                    viewModel.addTrackToPlaylist(track.id, playlistId)
                    trackToAddToPlaylist = null
                },
                { trackToAddToPlaylist = null },
            )
        }
    }
}

// Shows the remote device's playback while another device is active or this device
// follows a jam it doesn't own; otherwise the local playback.
private fun PlayerUiState.displayedPlayback(): AudioPlaybackState {
    // Both values are read into locals so the null checks below can smart-cast them.
    val connectedState = connectedDevicesState
    val remotePlayback = connectedState?.remotePlaybackState
    // Example: with another device active (isCurrentDeviceActive false) and remote state present,
    // the remote playback is shown. With this device active and no remote jam being followed, the
    // local playback is shown. With no remote state, the local playback is shown whatever the
    // flags say.
    return if (
        connectedState != null &&
        (!connectedState.isCurrentDeviceActive || connectedState.isControllingRemoteJam) &&
        remotePlayback != null
    ) {
        // The remote state is converted so the bar and overlay can take the same type as local
        // playback.
        remotePlayback.toAudioPlaybackState()
    } else {
        // Local playback is also used when no connected-devices state exists at all.
        playback
    }
}

/**
 * Seconds become milliseconds, truncated toward zero and clamped at 0. For example, 12.3456 s
 * gives 12345 ms, and -0.5 s gives 0. The playing flag is the inverse of paused, and isBuffering
 * is always false.
 */
private fun ConnectedPlaybackState.toAudioPlaybackState(): AudioPlaybackState =
    AudioPlaybackState(
        tracks,
        index,
        !paused,
        false,
        (positionSeconds * 1000.0).toLong().coerceAtLeast(0L),
        (durationSeconds * 1000.0).toLong().coerceAtLeast(0L),
        shuffle,
        repeatMode,
        volume.toFloat(),
    )
