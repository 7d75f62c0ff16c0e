package com.example.furumi_android.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiTextMuted

internal fun playlistTrackRowTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) {
    onTrackClick(track)
}

/**
 * Setting the flag is idempotent, so opening an already open menu changes nothing.
 */
internal fun openPlaylistTrackRowMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = true
}

internal fun closePlaylistTrackRowMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

// Each menu action closes the menu before running the action.
internal fun toggleLikeFromPlaylistTrackRow(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    onToggleLike()
}

internal fun playNextFromPlaylistTrackRow(onPlayNext: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    onPlayNext()
}

internal fun playLastFromPlaylistTrackRow(onPlayLast: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    onPlayLast()
}

internal fun shareFromPlaylistTrackRow(onShare: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    onShare()
}

internal fun addToPlaylistFromPlaylistTrackRow(onAddToPlaylist: () -> Unit, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    onAddToPlaylist()
}

@Composable
fun LibraryRows(
    playlists: List<PlaylistCard>,
    onPlaylistClick: (PlaylistCard) -> Unit,
) {
    // The 14dp gap goes only between rows, not before the first or after the last.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Every playlist is composed at once rather than lazily, and an empty list leaves an empty
        // Column. Clip comes before clickable so the touch ripple is cut to the rounded corners.
        playlists.forEach { playlist ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onPlaylistClick(playlist) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AlbumArtwork(
                    colors = artistArtworkColors(playlist.id),
                    modifier = Modifier.size(56.dp),
                    cornerRadius = 8,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1f gives the title and meta text whatever width is left after the 56dp
                // artwork and 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(playlist.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge)
                    Text(playlistMeta(playlist), color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
