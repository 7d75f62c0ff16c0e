package com.example.furumi_android.ui.player

import androidx.compose.runtime.MutableState
import com.example.furumi_android.domain.model.TrackCard

// Expanded state of a release track row's menu and the click handlers that open, close and act from that menu.
private var MutableState<Boolean>.menuExpanded: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) {
    onTrackClick(track)
}

private fun MutableState<Boolean>.openMenu() {
    menuExpanded = true
}

private fun MutableState<Boolean>.closeMenu() {
    menuExpanded = false
}

private fun MutableState<Boolean>.toggleLikeAndClose(onToggleLike: () -> Unit) {
    // The menu is closed before the callback runs, so it stays collapsed even if the action
    // throws; the other close-and-act helpers keep this order.
    menuExpanded = false
    onToggleLike()
}

private fun MutableState<Boolean>.playNextAndClose(onPlayNext: () -> Unit) {
    menuExpanded = false
    onPlayNext()
}

private fun MutableState<Boolean>.playLastAndClose(onPlayLast: () -> Unit) {
    menuExpanded = false
    onPlayLast()
}

private fun MutableState<Boolean>.shareAndClose(onShare: () -> Unit) {
    menuExpanded = false
    onShare()
}

private fun MutableState<Boolean>.addToPlaylistAndClose(onAddToPlaylist: () -> Unit) {
    menuExpanded = false
    onAddToPlaylist()
}
