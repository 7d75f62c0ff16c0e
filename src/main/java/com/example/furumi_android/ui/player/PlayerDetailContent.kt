/*
 * Renders the artist and playlist detail pages of the player. Each page first shows a header from
 * the card the user picked. It then picks a spinner, an error with retry, or the full sections,
 * based on the loading flags and the fetched detail in PlayerUiState. Track rows take their cover
 * bitmap, liked state and per-track callbacks from that state, and images are requested through
 * onMediaImageNeeded. The artist's releases are grouped by release type before they are shown.
 */
package com.example.furumi_android.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiTextMuted

/**
 * Screen body for one artist: back row, hero, then a loading, error or content section chosen from
 * the state, as in ReleaseDetailContent.
 */
@Composable
fun ArtistDetailContent(
    uiState: PlayerUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onPlayClick: () -> Unit,
    onShuffleClick: () -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onReleaseClick: (ReleaseCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
) {
    val detail = uiState.artistDetail
    // The header needs only a card. The fetched detail's artist wins, the tapped selectedArtist
    // covers the time before it arrives, and with neither the composable draws nothing.
    val artist = detail?.artist ?: uiState.selectedArtist ?: return
    // May be null while the state holds no image for this URL.
    val bitmap = mediaImageFor(uiState.mediaImages, artist.imageUrl)

    // Keyed on the URL, so the request runs when the page first shows and again only if the URL
    // changes, not on every recomposition. A null URL is passed on as it is.
    LaunchedEffect(artist.imageUrl) {
        onMediaImageNeeded(artist.imageUrl)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        // The back row calls onBack; its label names the kind of page.
        DetailBackRow(label = "Artist", onBack = onBack)

        Spacer(Modifier.height(20.dp))

        Column {
            MediaArtwork(
                artist.name,
                artist.id,
                bitmap,
                Modifier
                    .size(180.dp)
                    .align(Alignment.CenterHorizontally),
                90,
            )
            Spacer(Modifier.height(22.dp))
            Text(
                text = artist.name,
                color = MaterialTheme.colorScheme.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = artistCounts(artist),
                color = FurumiTextMuted,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            // Play and shuffle appear as soon as the header does, before the detail has loaded.
            PlayShuffleRow(onPlayClick, onShuffleClick)
        }

        Spacer(Modifier.height(28.dp))

        // Order matters. A spinner or error replaces the sections only while no detail is held, so
        // a reload with data on screen keeps the old sections. With no detail and both loading and
        // error set, the spinner wins. With no detail, no loading and no error, nothing is drawn
        // here.
        when {
            uiState.isArtistDetailLoading && detail == null -> ReleaseDetailLoading()
            // Reuses the release page's error view, with an artist title and the retry callback.
            uiState.artistDetailError != null && detail == null -> ReleaseDetailError(
                uiState.artistDetailError,
                onRetry,
                title = "Could not load artist",
            )

            detail != null -> ArtistDetailSections(
                detail = detail,
                uiState = uiState,
                onMediaImageNeeded = onMediaImageNeeded,
                onTrackClick = onTrackClick,
                onReleaseClick = onReleaseClick,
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
 * Screen body for one playlist: back row, hero, then a loading, error or track section.
 */
@Composable
fun PlaylistDetailContent(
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
    val detail = uiState.playlistDetail
    // Same fallback as the artist page: the fetched playlist first, then the tapped one, otherwise
    // nothing.
    val playlist = detail?.playlist ?: uiState.selectedPlaylist ?: return
    // A blank or missing description counts as none, so neither its spacer nor its text appears.
    val description = detail?.description?.takeIf { it.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        DetailBackRow(label = "Playlist", onBack = onBack)

        Spacer(Modifier.height(20.dp))

        Column {
            // No image is requested for playlists; the artwork's colours come from
            // artistArtworkColors applied to the playlist id.
            AlbumArtwork(
                colors = artistArtworkColors(playlist.id),
                modifier = Modifier
                    .size(210.dp)
                    .align(Alignment.CenterHorizontally),
                cornerRadius = 10,
            )
            Spacer(Modifier.height(22.dp))
            Text(
                text = playlist.title,
                color = MaterialTheme.colorScheme.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = playlistMeta(playlist),
                color = FurumiTextMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (description != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(18.dp))
            PlayShuffleRow(onPlayClick, onShuffleClick)
        }

        Spacer(Modifier.height(28.dp))

        when {
            uiState.isPlaylistDetailLoading && detail == null -> ReleaseDetailLoading()
            uiState.playlistDetailError != null && detail == null -> ReleaseDetailError(
                uiState.playlistDetailError,
                onRetry,
                title = "Could not load playlist",
            )

            detail != null -> {
                SectionTitle(title = "Tracks")
                Spacer(Modifier.height(12.dp))
                // An empty list shows the placeholder, and the column below then has no rows.
                if (detail.tracks.isEmpty()) {
                    EmptySectionText("No tracks yet")
                }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Rows are numbered from 1 in list order. Liked state is whether the track id
                    // is in likedTrackIds, and each callback captures its own track.
                    detail.tracks.forEachIndexed { index, track ->
                        PlaylistTrackRow(
                            index + 1,
                            track,
                            mediaImageFor(uiState.mediaImages, track.coverUrl),
                            track.id in uiState.likedTrackIds,
                            onMediaImageNeeded,
                            onTrackClick,
                            { onToggleLike(track.id) },
                            { onPlayNext(track) },
                            { onPlayLast(track) },
                            { onShare(track) },
                            { onAddToPlaylist(track) },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

// Top tracks, featured tracks when there are any, then the releases grouped by type.
@Composable
private fun ArtistDetailSections(
    detail: ArtistDetail,
    uiState: PlayerUiState,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onReleaseClick: (ReleaseCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
) {
    // One renderer for both track lists, so top and featured rows look alike and each list numbers
    // from 1.
    val trackList: @Composable (List<TrackCard>) -> Unit = { tracks ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            tracks.forEachIndexed { index, track ->
                ArtistDetailTrackRow(
                    index + 1,
                    track,
                    mediaImageFor(uiState.mediaImages, track.coverUrl),
                    track.id in uiState.likedTrackIds,
                    onMediaImageNeeded,
                    onTrackClick,
                    { onToggleLike(track.id) },
                    { onPlayNext(track) },
                    { onPlayLast(track) },
                    { onShare(track) },
                    { onAddToPlaylist(track) },
                )
            }
        }
    }

    SectionTitle(title = "Top tracks")
    Spacer(Modifier.height(12.dp))
    // Top tracks always get a heading, with a placeholder when the list is empty.
    if (detail.topTracks.isEmpty()) {
        EmptySectionText("No tracks yet")
    } else {
        trackList(detail.topTracks)
    }

    // Featured tracks get a section only when there are some; otherwise no spacer or heading
    // appears.
    if (detail.featuredTracks.isNotEmpty()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(title = "Featured on")
        Spacer(Modifier.height(12.dp))
        trackList(detail.featuredTracks)
    }

    // Each non-empty release group becomes a section, in the order releaseSections returns.
    releaseSections(detail.releases).forEach { section ->
        Spacer(Modifier.height(28.dp))
        SectionTitle(title = section.title)
        Spacer(Modifier.height(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            section.releases.forEach { release ->
                MediaListRow(release.title, releaseMeta(release), release.id, release.coverUrl, uiState.mediaImages, 8, onMediaImageNeeded) {
                    onReleaseClick(release)
                }
            }
        }
    }
}

// Albums, EPs and singles in that order; every other or missing type goes under "Releases".
private fun releaseSections(releases: List<ReleaseCard>): List<ReleaseSection> {
    // Fixed display order; each key pairs with its section heading.
    val order = listOf("album" to "Albums", "ep" to "EPs", "single" to "Singles", "other" to "Releases")
    // Types are trimmed and lowercased first, so " EP " and "Ep" both land in EPs. Null, blank or
    // "compilation" fall into the other group.
    val byKey = releases.groupBy { release ->
        when (release.releaseType?.trim()?.lowercase()) {
            "album" -> "album"
            "ep" -> "ep"
            "single" -> "single"
            else -> "other"
        }
    }
    // Groups with no releases are dropped, and groupBy keeps input order. So releases [single A,
    // album B, single C] give Albums [B], then Singles [A, C].
    return order.mapNotNull { (key, title) ->
        byKey[key]?.let { ReleaseSection(key, title, it) }
    }
}

@Composable
internal fun DetailBackRow(
    label: String,
    onBack: () -> Unit,
) {
    // The whole row is the tap target. Clipping before clickable keeps its ripple inside the
    // rounded corners, and padding after it enlarges the touch area.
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
            text = label,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun EmptySectionText(text: String) {
    // Muted text standing in for an empty section.
    Text(
        text = text,
        color = FurumiTextMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
