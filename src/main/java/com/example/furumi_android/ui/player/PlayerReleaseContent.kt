/*
 * Builds the release detail screen in Compose. It shows a back row, then a hero with cover art,
 * title, artists, metadata and Play/Shuffle buttons, then a body that is a spinner, an error card
 * with retry, or the track list grouped by disc. ReleaseDetailContent reads everything from
 * PlayerUiState and hands every user action out through callbacks, so these functions hold no
 * state of their own. The cover bitmap is looked up in uiState.mediaImages and requested through
 * onMediaImageNeeded, and a later state that carries the image recomposes the hero with it.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiTextMuted

@Composable
fun ReleaseDetailContent(
    uiState: PlayerUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
) {
    val detail = uiState.releaseDetail
    // Prefers the loaded detail's release and falls back to selectedRelease, so the hero can draw
    // while the detail is still loading; if both are null the function returns and draws nothing
    // at all.
    val release = detail?.release ?: uiState.selectedRelease ?: return
    val bitmap = mediaImageFor(uiState.mediaImages, release.coverUrl)
    // Artists come only from the loaded detail, so until it arrives the artists line is built from
    // an empty list.
    val artists = detail?.artists.orEmpty()

    // Keyed on the cover URL, so the request fires on first composition and again only when the
    // URL changes, not on every recomposition; a null URL is forwarded unchanged.
    LaunchedEffect(release.coverUrl) {
        onMediaImageNeeded(release.coverUrl)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        // The row is clipped before it is made clickable, so the press ripple keeps the 8dp
        // rounded corners; the padding comes after clickable, so it enlarges the tappable area.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onBack)
                .padding(horizontal = 2.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackGlyph(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onBackground)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Release",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Spacer(Modifier.height(20.dp))

        ReleaseDetailHero(
            release = release,
            artistsText = releaseArtistsText(artists),
            bitmap = bitmap,
            onPlayClick = onPlayClick,
            onShuffleClick = onShuffleClick,
        )

        Spacer(Modifier.height(28.dp))

        // Loading and error take over only while no detail is loaded, so a reload that still has
        // old detail keeps showing its tracks; if detail is null and neither loading nor error is
        // set, no branch matches and the body stays empty.
        when {
            uiState.isReleaseDetailLoading && detail == null -> ReleaseDetailLoading()
            uiState.releaseDetailError != null && detail == null -> ReleaseDetailError(
                message = uiState.releaseDetailError,
                onRetry = onRetry,
            )

            detail != null -> ReleaseTracksSection(
                tracks = detail.tracks,
                likedTrackIds = uiState.likedTrackIds,
                onTrackClick = onTrackClick,
                onToggleLike = onToggleLike,
                onPlayNext = onPlayNext,
                onPlayLast = onPlayLast,
                onShare = onShare,
                onAddToPlaylist = onAddToPlaylist,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Stacks centred 210dp artwork, a title of up to two lines, a one-line artists text, a one-line
 * muted meta line from releaseMeta, and the Play/Shuffle row; longer text is cut with an ellipsis.
 */
@Composable
fun ReleaseDetailHero(
    release: ReleaseCard,
    artistsText: String,
    bitmap: Bitmap?,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
) {
    Column {
        MediaArtwork(
            title = release.title,
            seedId = release.id,
            bitmap = bitmap,
            modifier = Modifier
                .size(210.dp)
                .align(Alignment.CenterHorizontally),
            cornerRadius = 10,
        )

        Spacer(Modifier.height(22.dp))

        Text(
            text = release.title,
            color = MaterialTheme.colorScheme.onBackground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = artistsText,
            color = MaterialTheme.colorScheme.onBackground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = releaseMeta(release),
            color = FurumiTextMuted,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(18.dp))
        PlayShuffleRow(onPlayClick, onShuffleClick)
    }
}

@Composable
internal fun PlayShuffleRow(
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both pills get weight 1f, so they split whatever width is left after the 12dp spacer
        // equally.
        PillAction(
            label = "Play",
            isPrimary = true,
            modifier = Modifier.weight(1f),
            onClick = onPlayClick,
        )
        Spacer(Modifier.width(12.dp))
        PillAction(
            label = "Shuffle",
            isPrimary = false,
            modifier = Modifier.weight(1f),
            onClick = onShuffleClick,
        )
    }
}

@Composable
fun ReleaseDetailLoading() {
    // The fixed 180dp height keeps space for the body while the spinner is centred in it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = FurumiNeonPink, strokeWidth = 2.dp)
    }
}

/**
 * The title defaults to the release wording, and callers may pass a different one; the retry pill
 * only invokes onRetry and shows no loading state of its own.
 */
@Composable
fun ReleaseDetailError(
    message: String,
    onRetry: () -> Unit,
    title: String = "Could not load release",
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = FurumiSurface,
        border = BorderStroke(1.dp, FurumiLine),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = message,
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            PillAction(
                label = "Retry",
                isPrimary = true,
                onClick = onRetry,
            )
        }
    }
}

@Composable
fun ReleaseTracksSection(
    tracks: List<TrackCard>,
    likedTrackIds: Set<Long>,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
) {
    SectionTitle(title = "Tracks")
    Spacer(Modifier.height(12.dp))
    // An empty list draws an empty bordered card and returns before grouping, so no disc headers
    // or rows appear.
    if (tracks.isEmpty()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = FurumiSurface,
            border = BorderStroke(1.dp, FurumiLine),
        ) {
        }
        return
    }

    // Tracks without a disc number are treated as disc 1.
    val byDisc = tracks.groupBy { it.discNumber ?: 1 }.toSortedMap()
    // groupBy keeps each track's original order within its disc, and toSortedMap orders the discs
    // ascending; for example, discs [2, null, 1] give disc 1 (the null track, then the disc 1
    // track) followed by disc 2.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        byDisc.forEach { (disc, discTracks) ->
            if (byDisc.size > 1) {
                Text(
                    text = "Disc $disc",
                    color = FurumiTextMuted,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // fallbackIndex is the 1-based position within the current disc and restarts for each
            // disc, so the third track on disc 2 gets 3; the per-row lambdas capture their track,
            // while onTrackClick is passed through as is.
            discTracks.forEachIndexed { index, track ->
                ReleaseTrackRow(
                    fallbackIndex = index + 1,
                    track = track,
                    isLiked = track.id in likedTrackIds,
                    onTrackClick = onTrackClick,
                    onToggleLike = { onToggleLike(track.id) },
                    onPlayNext = { onPlayNext(track) },
                    onPlayLast = { onPlayLast(track) },
                    onShare = { onShare(track) },
                    onAddToPlaylist = { onAddToPlaylist(track) },
                )
            }
        }
    }
}
