package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiTextMuted

// Draws one queue entry with its artwork, title, subtitle, like button, duration and context menu.
@Composable
fun QueueTrackRow(
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    isPlayed: Boolean = false,
    isCurrent: Boolean = false,
    onMediaImageNeeded: (String) -> Unit,
    onClick: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    // Keyed on the cover URL, so the image is requested once per URL and again only when the URL
    // changes, not on every recomposition.
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    // Played rows show text and icons at half opacity, and the title of the current row uses the
    // accent colour instead.
    val contentAlpha = if (isPlayed) 0.5f else 1f
    // Remembered per isPlayed value so the same draw lambda is reused across recompositions. The
    // dark layer is drawn after the content, so it dims the artwork itself.
    val drawArtwork = androidx.compose.runtime.remember<ContentDrawScope.() -> Unit>(isPlayed) { {
        drawContent()
        if (isPlayed) drawRect(Color.Black.copy(alpha = 0.5f))
    } }
    // Clipping comes before background and clickable so the highlight and ripple keep the rounded
    // corners. Padding comes after clickable, so the padded area is still tappable. The 8dp
    // horizontal inset applies only to the current row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).background(if (isCurrent) FurumiSurface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = if (isCurrent) 8.dp else 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(contentAlignment = Alignment.Center) {
            MediaArtwork(
                title = track.title,
                mediaId = track.id,
                bitmap = bitmap,
                modifier = Modifier
                    .size(48.dp)
                    .drawWithContent(drawArtwork),
                6,
            )
            // The overlay is the same 48dp as the artwork, so it covers it fully.
            if (isCurrent) {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AudioWaveGlyph(modifier = Modifier.size(20.dp), tint = FurumiNeonPink)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight lets the text column take the leftover width, so long titles are ellipsized and
        // the trailing controls keep their size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                style = if (isCurrent) MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        else MaterialTheme.typography.labelLarge,
                color = if (isCurrent) FurumiNeonPink
                        else MaterialTheme.colorScheme.onBackground.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = trackSubtitle(track),
                style = MaterialTheme.typography.bodyMedium,
                color = FurumiTextMuted.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A 32dp circular touch target with 4dp padding leaves a 24dp glyph.
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha,
        )
        // The Box anchors the dropdown to the dots glyph.
        androidx.compose.foundation.layout.Box {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            TrackContextMenu(
                expanded = menuExpanded,
                liked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = run {
                    // Each menu action is wrapped so the menu closes after the action runs. The
                    // wrapper is rebuilt only when the caller passes a different callback.
                    val onToggleLike = onToggleLike
                    val value = remember(onToggleLike) { {
                        onToggleLike()
                        menuExpanded = false
                    } }
                    value
                },
                onPlayNext = run {
                    val onPlayNext = onPlayNext
                    androidx.compose.runtime.remember(onPlayNext) { {
                        onPlayNext()
                        menuExpanded = false
                    } }
                },
                onPlayLast = run {
                    val onPlayLast = onPlayLast
                    androidx.compose.runtime.remember(onPlayLast) { {
                        onPlayLast()
                        menuExpanded = false
                    } }
                },
                onShare = run {
                    val onShare = onShare
                    androidx.compose.runtime.remember(onShare) { {
                        onShare()
                        menuExpanded = false
                    } }
                },
                onAddToPlaylist = run {
                    val onAddToPlaylist = onAddToPlaylist
                    androidx.compose.runtime.remember(onAddToPlaylist) { {
                        onAddToPlaylist()
                        menuExpanded = false
                    } }
                },
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            style = MaterialTheme.typography.bodyMedium,
            color = FurumiTextMuted.copy(alpha = contentAlpha),
        )
    }
}
