/*
 * Compose rows for track lists in four settings (artist detail, release, playlist and playback
 * queue) plus a plain list of playlists. Each track row keeps its own remembered menu-open flag:
 * the dots button sets it to true, and the context menu's dismiss and every menu action set it
 * back to false. Liked state, artwork bitmaps and all actions belong to the caller and arrive as
 * parameters and callbacks. Rows with artwork ask the caller for the image through
 * onMediaImageNeeded and draw whatever bitmap is passed back on a later recomposition. The
 * top-level helpers wrap the same close-the-menu-then-call pattern around a MutableState<Boolean>,
 * and PlaylistTrackRow routes its clicks through some of them.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiTextMuted

// One track row: position, artwork, title, artists, a like control, a menu and a duration.
@Composable
fun ArtistDetailTrackRow(
    index: Int,
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // The flag survives recomposition but is tied to this row's place in composition, so a row
    // that leaves the screen and comes back starts with its menu closed.
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed on coverUrl, the request runs when the row first enters composition and again only
    // when the URL changes, not on every recomposition. A null URL is passed on unchanged.
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    // clip comes before clickable so the press feedback follows the 8dp rounded corners. padding
    // comes after clickable, so the 2dp band still belongs to the touch area. The heart and dots
    // carry their own clickable modifiers, so taps on them reach their own handlers instead of
    // onTrackClick.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onTrackClick(track) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is shown exactly as the caller passes it. The fixed 28dp width keeps the
        // artwork lined up across rows whether the number has one or two digits.
        Text(
            index.toString(),
            modifier = Modifier.width(28.dp),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The bitmap may still be null while the image request from the effect above is pending.
        // The track id is passed alongside it as a seed.
        MediaArtwork(track.title, track.id, bitmap, Modifier.size(48.dp), 6)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left over after the fixed-size controls
        // on the right. Long titles are therefore ellipsized rather than pushing the heart, dots
        // and duration off the row.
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
            // Worked cases: artists ["A", "B"] gives "A, B"; no artists with releaseTitle "X"
            // gives "X"; no artists and a null or blank releaseTitle leaves the builder empty, so
            // ifEmpty yields "Unknown artist". Artists [" "] join to a blank string and also fall
            // through to the release title.
            val subtitle = buildString {
                val joinedArtists = track.artists.joinToString(", ")
                if (joinedArtists.isNotBlank()) append(joinedArtists) else if (!track.releaseTitle.isNullOrBlank()) append(track.releaseTitle)
            }.ifEmpty { "Unknown artist" }
            Text(
                text = subtitle,
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The tap only calls onToggleLike. The heart changes only when the caller recomposes this
        // row with a new isLiked.
        HeartGlyph(
            isLiked,
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        // The menu is composed in the same Box as the dots glyph, so it is laid out relative to
        // that button rather than to the whole row.
        Box {
            MoreDotsGlyph(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded.value = true }
                    .padding(4.dp),
            )
            // In this row each action runs the caller's callback first and then closes the menu.
            // If a callback throws, the flag is never reset and the menu stays open.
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
        // The duration text has no fixed width, so rows whose durations format to different
        // lengths shift the controls to their left by that difference.
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Helpers that read and set the track menu's expanded state, and the click handlers
// for the artist detail track row.

private fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

/**
 * This is the one write path shared by the open and close helpers below and by the MutableState
 * extensions further down. Writing value causes every composable that reads the state to
 * recompose.
 */
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

/**
 * The track is passed through unchanged. PlaylistTrackRow's row click uses this wrapper.
 */
fun invokeTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) = onTrackClick(track)

/**
 * Each of these two helpers is one write through setMenuExpanded: true opens the menu and false
 * closes it.
 */
fun openMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, true)

fun closeMenu(menuExpanded: MutableState<Boolean>) = setMenuExpanded(menuExpanded, false)

/**
 * Unlike the inline lambdas in ArtistDetailTrackRow, this helper and the four after it clear the
 * flag before calling the action. The menu is therefore already marked closed if the action throws
 * or triggers a synchronous recomposition.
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
    // With the by delegate the lambdas below read and assign the Boolean directly. This row never
    // hands the state object to any helper.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onTrackClick(track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The album track number wins when present. Worked cases: trackNumber 7 shows "7"; a null
        // trackNumber with fallbackIndex 3 shows "3". The 32dp width is wider than the 28dp used
        // by rows that also show artwork.
        Text(
            text = (track.trackNumber ?: fallbackIndex).toString(),
            style = MaterialTheme.typography.bodyMedium,
            color = FurumiTextMuted,
            modifier = Modifier.width(32.dp),
        )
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
            // Only artists feed this line; there is no fallback to the release title here. An
            // empty list or blank names such as [" "] join to a blank string, and ifBlank replaces
            // it with "Unknown artist".
            Text(
                text = track.artists.joinToString(", ").ifBlank { "Unknown artist" },
                style = MaterialTheme.typography.bodyMedium,
                color = FurumiTextMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        // TopStart places the glyph, and the menu composed after it, at the Box's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            // This row closes the menu before invoking each action, the opposite order to
            // ArtistDetailTrackRow.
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
            color = FurumiTextMuted,
        )
    }
}

// Expanded state of a release track row's menu and the click handlers that open, close and act from that menu.
private fun MutableState<Boolean>.toggleLikeAndClose(onToggleLike: () -> Unit) {
    // The receiver is the menu state itself. This extension and the four after it clear it through
    // setMenuExpanded and then invoke the action, the same order as the non-extension helpers.
    setMenuExpanded(this, false)
    onToggleLike()
}

private fun MutableState<Boolean>.playNextAndClose(onPlayNext: () -> Unit) {
    setMenuExpanded(this, false)
    onPlayNext()
}

private fun MutableState<Boolean>.playLastAndClose(onPlayLast: () -> Unit) {
    setMenuExpanded(this, false)
    onPlayLast()
}

private fun MutableState<Boolean>.shareAndClose(onShare: () -> Unit) {
    setMenuExpanded(this, false)
    onShare()
}

private fun MutableState<Boolean>.addToPlaylistAndClose(onAddToPlaylist: () -> Unit) {
    setMenuExpanded(this, false)
    onAddToPlaylist()
}

// A single track line with artwork, texts, a like control, a more-menu and the duration.
@Composable
internal fun PlaylistTrackRow(
    index: Int,
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // The state object is kept undelegated because it is handed to top-level helpers that take a
    // MutableState<Boolean> and write to it.
    val menuExpanded = remember { mutableStateOf(false) }
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { invokeTrackClick(onTrackClick, track) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = index.toString(),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.width(28.dp),
        )
        MediaArtwork(title = track.title, seedId = track.id, bitmap = bitmap, modifier = Modifier.size(48.dp), 6)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle comes from trackSubtitle rather than inline joining logic.
            // QueueTrackRow calls the same function, so a change there affects both rows.
            Text(
                trackSubtitle(track),
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
        )
        Box(contentAlignment = Alignment.TopStart) {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { openMenu(menuExpanded) }
                    .padding(4.dp),
            )
            // Every action goes through a helper that calls dismissMenu first and then the
            // callback. The lambdas capture the state object itself, so they write the same flag
            // the dots button sets.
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

/** Dismisses [menuExpanded] (shared by every menu row click). */
private fun dismissMenu(menuExpanded: MutableState<Boolean>) {
    // This writes the state directly instead of going through setMenuExpanded. Both paths leave
    // the flag false.
    menuExpanded.value = false
}

/** Closes the menu, then toggles the like. */
internal fun toggleLikeAndClose(onToggleLike: () -> Unit, menuExpanded: MutableState<Boolean>) {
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

/**
 * The track is handed on unchanged. Nothing in this row reads or writes menu state.
 */
internal fun playlistTrackRowTrackClick(onTrackClick: (TrackCard) -> Unit, track: TrackCard) {
    onTrackClick(track)
}

/**
 * Each of these two helpers is a single direct write to the flag, true to open and false to close.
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

/**
 * Every playlist is composed up front in a plain Column, in list order, with no lazy loading and
 * no per-item keys. An empty list produces an empty column, and the rows are spaced 14dp apart.
 */
@Composable
fun LibraryRows(
    playlists: List<PlaylistCard>,
    onPlaylistClick: (PlaylistCard) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        playlists.forEach { playlist ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onPlaylistClick(playlist) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The artwork colors come from the playlist id instead of a loaded bitmap, so no
                // image request is made for playlists here.
                AlbumArtwork(
                    colors = artistArtworkColors(playlist.id),
                    modifier = Modifier.size(56.dp),
                    cornerRadius = 8,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Neither text line sets maxLines, so a long playlist title or meta line can
                    // wrap onto several lines, unlike the single-line track rows.
                    Text(playlist.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.labelLarge)
                    Text(playlistMeta(playlist), color = FurumiTextMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

// Draws one queue entry with its artwork, title, subtitle, like button, duration and context menu.
@Composable
fun QueueTrackRow(
    track: TrackCard,
    bitmap: Bitmap?,
    isLiked: Boolean,
    isPlayed: Boolean = false,
    isCurrent: Boolean = false,
    onMediaImageNeeded: (String?) -> Unit,
    onClick: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit,
) {
    // The menu state is delegated here too. The remembered action lambdas below capture the
    // delegate and write through it.
    var menuExpanded by remember { mutableStateOf(false) }
    LaunchedEffect(track.coverUrl) { onMediaImageNeeded(track.coverUrl) }
    // Played rows fade their title, subtitle, heart and duration to half opacity. Worked case:
    // isPlayed true and isCurrent false gives alpha 0.5 for all four, while a current row's title
    // ignores this value and is drawn in the accent color.
    val contentAlpha = if (isPlayed) 0.5f else 1f
    // Remembered with isPlayed as the key, so the same draw lambda instance is reused until that
    // flag flips. drawContent runs first so the 50% black rect lands on top of the artwork rather
    // than under it.
    val drawArtwork = remember<ContentDrawScope.() -> Unit>(isPlayed) { {
        drawContent()
        if (isPlayed) drawRect(Color.Black.copy(alpha = 0.5f))
    } }
    // background follows clip, so the highlight of the current row has rounded corners. The extra
    // 8dp horizontal padding is applied only to the current row, which insets its contents from
    // that highlight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).background(if (isCurrent) FurumiSurface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = if (isCurrent) 8.dp else 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            MediaArtwork(
                title = track.title,
                seedId = track.id,
                bitmap = bitmap,
                modifier = Modifier
                    .size(48.dp)
                    .drawWithContent(drawArtwork),
                6,
            )
            // The current track gets a further 40% black square and a 20dp wave glyph centered
            // over the 48dp artwork. If a row is both played and current, this layer stacks on top
            // of the played overlay.
            if (isCurrent) {
                Box(
                    modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    AudioWaveGlyph(modifier = Modifier.size(20.dp), tint = FurumiNeonPink)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A current row is shown in bold, fully opaque accent color. All other rows use the
            // theme's onBackground color, scaled by contentAlpha.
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
        // The heart gets the same fading as the texts; the dots glyph below is given no alpha.
        HeartGlyph(
            liked = isLiked,
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleLike)
                .padding(4.dp),
            alpha = contentAlpha,
        )
        Box {
            MoreDotsGlyph(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuExpanded = true }
                    .padding(4.dp),
            )
            // Each action lambda is remembered with the caller's callback as its key. It is
            // rebuilt only when the caller passes a new callback instance, and each one runs the
            // action first and then closes the menu.
            TrackContextMenu(
                expanded = menuExpanded,
                isLiked = isLiked,
                onDismiss = { menuExpanded = false },
                onToggleLike = run {
                    // run exists only to let remember be called in the argument position. The
                    // inner lambda captures menuExpanded through its delegate, which stays valid
                    // because the state itself is remembered.
                    remember(onToggleLike) { {
                        onToggleLike()
                        menuExpanded = false
                    } }
                },
                onPlayNext = run {
                    remember(onPlayNext) { {
                        onPlayNext()
                        menuExpanded = false
                    } }
                },
                onPlayLast = run {
                    remember(onPlayLast) { {
                        onPlayLast()
                        menuExpanded = false
                    } }
                },
                onShare = run {
                    remember(onShare) { {
                        onShare()
                        menuExpanded = false
                    } }
                },
                onAddToPlaylist = run {
                    remember(onAddToPlaylist) { {
                        onAddToPlaylist()
                        menuExpanded = false
                    } }
                },
            )
        }
        // The 4dp spacer separates the menu button from the duration text. The duration fades with
        // contentAlpha like the title and subtitle.
        Spacer(Modifier.width(4.dp))
        Text(
            text = formatDuration(track.durationSeconds),
            style = MaterialTheme.typography.bodyMedium,
            color = FurumiTextMuted.copy(alpha = contentAlpha),
        )
    }
}

// Small helpers behind the queue track row: reading and setting its menu state, drawing the
// played overlay, and the click actions of its overflow menu.
internal fun queueMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

/**
 * These queue helpers take the state object and assign its value directly, so any composable
 * reading that state recomposes after the write.
 */
internal fun setQueueMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

/**
 * drawContent has to come before drawRect. Otherwise the rect is painted underneath the artwork
 * and hidden by it. When isPlayed is true the artwork is dimmed with a 30% black overlay.
 */
internal fun ContentDrawScope.drawPlayedOverlay(isPlayed: Boolean) {
    drawContent()
    if (isPlayed) {
        drawRect(color = Color.Black.copy(alpha = 0.3f))
    }
}

/**
 * The open helper writes true and the close helper writes false, both through
 * setQueueMenuExpanded.
 */
internal fun openQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, true)
}

internal fun closeQueueMenu(menuExpanded: MutableState<Boolean>) {
    setQueueMenuExpanded(menuExpanded, false)
}

/**
 * This helper and the four queue action helpers after it clear the flag before invoking the
 * action. That is the reverse of the inline remembered lambdas in QueueTrackRow, which invoke the
 * action first.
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
