package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiTextMuted

// A single track line with artwork, texts, a like control, a more-menu and the duration.
@Composable
internal fun PlaylistTrackRow(
    index: Int,
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    onMediaImageNeeded: (String) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // Menu state lives per row and starts closed; it survives recomposition but resets when the
    // row leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed on the cover URL, so the image is requested once when the row first appears and again
    // only when the URL changes, not on every recomposition.
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { invokeTrackClick(onTrackClick, track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps titles aligned across rows whatever the number of digits in the
        // index.
        Text(
            text = index.toString(),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(28.dp),
        )
        MediaArtwork(title = track.title, songId = track.id, bitmap = bitmap, modifier = Modifier.size(48.dp), 6)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all leftover width, so the heart, dots and duration
        // keep their sizes and long texts are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                trackSubtitle(track),
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This inner clickable takes the tap, so toggling the like does not also fire the row's
        // track click.
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        Box(contentAlignment = Alignment.TopStart) {
            // Tapping the dots only sets the flag; the menu opens on the next recomposition, when
            // it reads the state.
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { openMenu(menuExpanded) }
                    .padding(4.dp),
            )
            // Every menu action goes through an ...AndClose helper, so picking an item always
            // closes the menu as well.
            TrackContextMenu(
                expanded = readMenuExpanded(menuExpanded),
                isLiked = isLiked,
                onDismiss = { dismissMenu(menuExpanded) },
                onToggleLike = { toggleLikeAndClose(onToggleLike, menuExpanded) },
                onPlayNext = { playNextAndClose(onPlayNext, menuExpanded) },
                onPlayLast = { playLastAndClose(onPlayLast, menuExpanded) },
                onShare = { shareAndClose(onShare, menuExpanded) },
                onAddToPlaylist = { addToPlaylistAndClose(onAddToPlaylist, menuExpanded) },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            formatDuration(track.durationSeconds),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Reads whether the track context menu is open. */
private fun readMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

/** Invokes [onTrackClick] with [track]. */
private fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) {
    onTrackClick(track)
}

/** Opens the inline track context menu (used by [PlaylistTrackRow] click handlers). */
private fun openMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = true
}

/** Dismisses [menuExpanded] (shared by every menu row click). */
private fun dismissMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

/** Closes the menu, then toggles the like. */
internal fun toggleLikeAndClose(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The flag is cleared before the callback runs, so the menu is already closed even if the
    // callback throws.
    dismissMenu(menuExpanded)
    onToggleLike()
}

/** Closes the menu, then invokes [onPlayNext]. */
internal fun playNextAndClose(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    dismissMenu(menuExpanded)
    onPlayNext()
}

/** Closes the menu, then invokes [onPlayLast]. */
internal fun playLastAndClose(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    dismissMenu(menuExpanded)
    onPlayLast()
}

/** Closes the menu, then invokes [onShare]. */
internal fun shareAndClose(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    dismissMenu(menuExpanded)
    onShare()
}

/** Closes the menu, then invokes [onAddToPlaylist]. */
internal fun addToPlaylistAndClose(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    dismissMenu(menuExpanded)
    onAddToPlaylist()
}
