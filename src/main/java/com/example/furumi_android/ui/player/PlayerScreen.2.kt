package com.example.furumi_android.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.playback.AudioPlaybackState

@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    onLoggedOut: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var selectedTabName by rememberSaveable { mutableStateOf("Global") }
    var isProfileMenuOpen by rememberSaveable { mutableStateOf(false) }
    var isFullPlayerOpen by rememberSaveable { mutableStateOf(false) }
    // The drag offset is only remembered, not saved, so it resets to 0 after recreation while the
    // full player can stay open.
    var fullPlayerDragOffset by remember { mutableFloatStateOf(0f) }
    val selectedTab = PlayerTab.valueOf(selectedTabName)
    val displayedPlayback = state.displayedPlayback()

    // The enabled condition lists the same flags as the branches below, so back is claimed only
    // when one layer can close. Each press closes one layer, topmost first: history, full player,
    // playlist, release, artist, then the profile menu.
    BackHandler(enabled = state.isListeningHistoryVisible || isFullPlayerOpen || state.selectedPlaylist != null || state.selectedRelease != null || state.selectedArtist != null || isProfileMenuOpen) {
        when {
            state.isListeningHistoryVisible -> viewModel.closeListeningHistory()
            isFullPlayerOpen -> isFullPlayerOpen = false
            state.selectedPlaylist != null -> viewModel.closePlaylistDetail()
            state.selectedRelease != null -> viewModel.closeReleaseDetail()
            state.selectedArtist != null -> viewModel.closeArtistDetail()
            isProfileMenuOpen -> isProfileMenuOpen = false
        }
    }

    // One pending track is shared by every add-to-playlist source, and the dialog below shows
    // while it is non-null. It is not saved, so a recreation drops the dialog.
    var addToPlaylistTrack by remember { mutableStateOf<TrackCard?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = NostalgicDimens.s),
            ) {
                Toolbar(
                    state = state,
                    isProfileMenuOpen = isProfileMenuOpen,
                    searchFocusRequester = null,
                    onQueryChange = viewModel::updateQuery,
                    onSearch = viewModel::search,
                    onProfileClick = { isProfileMenuOpen = !isProfileMenuOpen },
                    onLogout = viewModel::logout,
                    onLoggedOut = onLoggedOut,
                )

                // Each play callback passes the list the track was picked from as the queue. A
                // missing detail or result gives an empty queue through orEmpty.
                ContentPanel(
                    state = state,
                    selectedTab = selectedTab,
                    onArtistSelected = viewModel::openArtist,
                    onReleaseSelected = viewModel::openRelease,
                    onPlaylistSelected = viewModel::openPlaylist,
                    onBackSearch = viewModel::backToSearch,
                    onPlayPlaylistInOrder = {
                        viewModel.playPlaylistTracks(shuffle = false)
                    },
                    onPlayPlaylistShuffled = {
                        viewModel.playPlaylistTracks(shuffle = true)
                    },
                    onPlayPlaylistTrack = { track ->
                        viewModel.playTrack(track, state.playlistDetail?.tracks.orEmpty())
                    },
                    onAddPlaylistTrackToPlaylist = { track -> addToPlaylistTrack = track },
                    onPlayReleaseInOrder = {
                        viewModel.playReleaseTracks(shuffle = false)
                    },
                    onPlayReleaseShuffled = {
                        viewModel.playReleaseTracks(shuffle = true)
                    },
                    onPlayReleaseTrack = { track ->
                        viewModel.playTrack(track, state.releaseDetail?.tracks.orEmpty())
                    },
                    onAddReleaseTrackToPlaylist = { track -> addToPlaylistTrack = track },
                    onPlayArtistInOrder = {
                        viewModel.playArtistTracks(shuffle = false)
                    },
                    onPlayArtistShuffled = {
                        viewModel.playArtistTracks(shuffle = true)
                    },
                    onPlayArtistTrack = { track ->
                        viewModel.playTrack(track, state.artistDetail?.topTracks.orEmpty())
                    },
                    onAddArtistTrackToPlaylist = { track -> addToPlaylistTrack = track },
                    onPlaySearchTrack = { track ->
                        viewModel.playTrack(track, state.searchResults?.tracks.orEmpty())
                    },
                    onAddSearchTrackToPlaylist = { track -> addToPlaylistTrack = track },
                    onLoadMore = viewModel::loadMore,
                )
            }

            // The mini player shows only while the displayed playback has a current track. Opening
            // the full player resets the drag offset so the page starts at rest.
            displayedPlayback.currentTrack?.let { track ->
                MiniPlayer(
                    state = state,
                    viewModel = viewModel,
                    onClick = {
                        isFullPlayerOpen = true
                        fullPlayerDragOffset = 0f
                    },
                    onToggleLike = { viewModel.toggleLike(track.id) },
                )
            }

            // Changing tab closes the playlist and artist detail views.
            PlayerTabBar(
                selectedTab = selectedTab,
                onTabSelected = {
                    selectedTabName = it.name
                    viewModel.closePlaylistDetail()
                    viewModel.closeArtistDetail()
                },
            )
        }

        if (isProfileMenuOpen) {
            DropdownMenu(
                expanded = true,
                onDismissRequest = { isProfileMenuOpen = false },
            ) {
                DropdownMenuItem(
                    text = { Text("History", fontFamily = FontFamily.Monospace) },
                    onClick = {
                        isProfileMenuOpen = false
                        viewModel.openListeningHistory()
                    },
                )
                DropdownMenuItem(
                    text = { Text("Logout", fontFamily = FontFamily.Monospace) },
                    onClick = viewModel::logout,
                )
            }
        }

        // Later children of the Box draw on top, so the full player covers the column and the
        // dialog covers both.
        if (isFullPlayerOpen) {
            // The full player uses the displayed playback, so a picked queue entry replays from
            // that remote or local queue at its index.
            FullPlayerPage(
                playback = displayedPlayback,
                dragOffsetY = fullPlayerDragOffset,
                onDragOffsetChange = { fullPlayerDragOffset = it },
                onClose = {
                    isFullPlayerOpen = false
                    fullPlayerDragOffset = 0f
                },
                onToggle = viewModel::togglePause,
                onPrevious = viewModel::previous,
                onNext = viewModel::next,
                onSeekToFraction = viewModel::seekToFraction,
                onToggleLike = { track -> viewModel.toggleLike(track.id) },
                onToggleShuffle = viewModel::toggleShuffle,
                onCycleRepeatMode = viewModel::cycleRepeatMode,
                onVolumeChange = viewModel::setVolume,
                onPlayQueueTrack = { track, index ->
                    viewModel.playTrack(track, displayedPlayback.queue, index)
                },
                onAddQueueTrackToPlaylist = { track -> addToPlaylistTrack = track },
                onArtistSelected = { artist ->
                    isFullPlayerOpen = false
                    viewModel.openArtist(artist)
                },
                onReleaseSelected = { release ->
                    isFullPlayerOpen = false
                    viewModel.openRelease(release)
                },
            )
        }

        addToPlaylistTrack?.let { track ->
            AddToPlaylistDialog(
                track = track,
                playlists = state.playlists,
                onSelect = { playlistId ->
                    viewModel.addTrackToPlaylist(track.id, playlistId)
                    addToPlaylistTrack = null
                },
                onDismiss = { addToPlaylistTrack = null },
            )
        }
    }
}

// Shows the remote device's playback while another device is active or this device
// follows a jam it doesn't own; otherwise the local playback.
private fun PlayerUiState.displayedPlayback(): AudioPlaybackState {
    val connectedState = connectedDevicesState
    val remotePlayback = connectedState?.remotePlaybackState
    // The remote state is used only when it exists. With no remote playback state, the local
    // playback is shown even if another device is active.
    return if (
        connectedState != null &&
        (!connectedState.isCurrentDeviceActive || connectedState.isControllingRemoteJam()) &&
        remotePlayback != null
    ) {
        remotePlayback.toAudioPlaybackState()
    } else {
        playback
    }
}

// Uses the jam matching the current jam id, falling back to the first active one.
private fun ConnectedDevicesState.isControllingRemoteJam(): Boolean {
    // With no jams, or no matching or active jam, this returns false.
    val currentJam = jams.firstOrNull { it.id == currentJamId } ?: jams.firstOrNull { it.isActive }
    return currentJam != null && currentJam.isMember && !currentJam.isOwner
}

/**
 * Seconds become milliseconds, truncated toward zero and clamped at 0. For example, 12.3456 s
 * gives 12345 ms, and -0.5 s gives 0. The playing flag is the inverse of paused, and the fourth
 * argument is always false.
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
