package com.example.furumi_android.ui.player

import androidx.compose.runtime.MutableState
import com.example.furumi_android.domain.model.TrackCard

// Helpers that read and set the track menu's expanded state, and the click handlers
// for the artist detail track row.

private fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) = onTrackClick(track)

/**
 * Sets a fixed value instead of toggling, so a repeated open or close leaves the menu in the same
 * state.
 */
fun openMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, true)

fun closeMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, false)

/**
 * Each menu action collapses the menu before running its callback, so the menu is already closed
 * even if the callback throws.
 */
fun toggleLike(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onToggleLike()
}

fun playNext(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onPlayNext()
}

fun playLast(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onPlayLast()
}

fun share(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onShare()
}

fun addToPlaylist(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
    onAddToPlaylist()
}
