package com.example.furumi_android.ui.player

import android.graphics.Bitmap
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.furumiTextMuted

// One track row: position, artwork, title, artists, a like control, a menu and a duration.
@Composable
fun ArtistDetailTrackRow(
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
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed on the cover URL, so the image request runs again only when the row shows a different
    // cover, not on every recomposition.
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    // Clipping before clickable rounds the row's ripple to the 8dp corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onTrackClick(track) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed width keeps the artwork aligned across rows whatever the number of digits.
        Text(
            index.toString(),
            modifier = Modifier.width(28.dp),
            color = furumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        MediaArtwork(track.title, track.id, bitmap, Modifier.size(48.dp), 6)
        Spacer(Modifier.width(12.dp))
        // The weight gives this column the leftover width, which keeps the heart, menu and
        // duration at the end and ellipsizes long text.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = track.title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Subtitle falls back in order: the artists joined with ", ", else the release title,
            // else "Unknown artist". For example, artists ["A", "B"] gives "A, B". An artist list
            // holding only blank names joins to a blank string, so it also falls through to the
            // release title.
            val sub = buildString {
                val a = track.artists.joinToString(", ")
                if (a.isNotBlank()) append(a) else if (!track.releaseTitle.isNullOrBlank()) append(track.releaseTitle)
            }.ifEmpty { "Unknown artist" }
            Text(
                text = sub,
                color = furumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Clip comes before clickable so the ripple stays circular. Padding after clickable keeps
        // the touch target at 32dp while the glyph draws smaller.
        HeartGlyph(
            isLiked,
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        Box {
            MoreDotsGlyph(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded.value = true }
                    .padding(4.dp),
            )
            // Each action runs the caller's callback first and then closes the menu. Dismissing
            // only closes it.
            TrackContextMenu(
                expanded = menuExpanded.value,
                isLiked = isLiked,
                onDismiss = { menuExpanded.value = false },
                onToggleLike = {
                    onToggleLike()
                    menuExpanded.value = false
                },
                onPlayNext = {
                    onPlayNext()
                    menuExpanded.value = false
                },
                onPlayLast = {
                    onPlayLast()
                    menuExpanded.value = false
                },
                onShare = {
                    onShare()
                    menuExpanded.value = false
                },
                onAddToPlaylist = {
                    onAddToPlaylist()
                    menuExpanded.value = false
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            color = furumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
