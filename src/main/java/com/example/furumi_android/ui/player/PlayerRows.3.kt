package com.example.furumi_android.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.furumiTextMuted

// Row of a release's track list: number, title and artists, like toggle,
// context menu and duration.
@Composable
fun ReleaseTrackRow(
    fallbackIndex: Int,
    track: TrackCard,
    isLiked: Boolean,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // Menu state belongs to this row only.
    var menuExpanded by remember { mutableStateOf(false) }

    // The heart and dots handle their own taps, so tapping them does not fire onTrackClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null trackNumber shows fallbackIndex instead. The fixed 32dp width keeps the titles
        // aligned across rows.
        Text(
            text = (track.trackNumber ?: fallbackIndex).toString(),
            style = MaterialTheme.typography.bodyMedium,
            color = furumiTextMuted,
            modifier = Modifier.width(32.dp),
        )
        // Weight takes only the leftover width, so long titles ellipsize while the heart, dots and
        // duration keep their size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = track.title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty artists list joins to "", which shows as "Unknown artist"; ["A", "B"] shows
            // as "A, B".
            Text(
                text = track.artists.joinToString(", ").ifBlank { "Unknown artist" },
                style = MaterialTheme.typography.bodyMedium,
                color = furumiTextMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Clip comes before clickable so the ripple is circular; padding comes after it, so the
        // whole 32dp square is the touch target while the glyph draws in 24dp.
        HeartGlyph(
            active = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        // The menu sits in the same Box as the dots glyph, so its position follows the glyph's.
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            // Every menu action sets menuExpanded to false before calling back, so choosing any
            // entry closes the menu; onDismiss closes it without an action.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = {
                    menuExpanded = false
                    onToggleLike()
                },
                onPlayNext = {
                    menuExpanded = false
                    onPlayNext()
                },
                onPlayLast = {
                    menuExpanded = false
                    onPlayLast()
                },
                onShare = {
                    menuExpanded = false
                    onShare()
                },
                onAddToPlaylist = {
                    menuExpanded = false
                    onAddToPlaylist()
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            style = MaterialTheme.typography.bodyMedium,
            color = furumiTextMuted,
        )
    }
}
