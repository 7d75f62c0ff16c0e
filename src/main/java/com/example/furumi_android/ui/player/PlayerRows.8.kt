package com.example.furumi_android.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Small helpers behind the queue track row: reading and setting its menu state, drawing the
// played overlay, and the click actions of its overflow menu.
internal fun queueMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

internal fun setQueueMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

internal fun ContentDrawScope.drawPlayedOverlay(isPlayed: Boolean) {
    // Content is drawn first so the 30% black rectangle lands on top and dims the row. Rows that
    // are not played draw unchanged.
    drawContent()
    if (isPlayed) {
        drawRect(color = Color.Black.copy(alpha = 0.3f))
    }
}

internal fun openQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, true)
}

internal fun closeQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
}

/**
 * This and each menu action below close the menu before calling the callback, so the menu is
 * already dismissed even if the callback throws.
 */
internal fun toggleLikeFromQueueMenu(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
    onToggleLike()
}

internal fun playNextFromQueueMenu(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
    onPlayNext()
}

internal fun playLastFromQueueMenu(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
    onPlayLast()
}

internal fun shareFromQueueMenu(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
    onShare()
}

internal fun addToPlaylistFromQueueMenu(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
    onAddToPlaylist()
}
