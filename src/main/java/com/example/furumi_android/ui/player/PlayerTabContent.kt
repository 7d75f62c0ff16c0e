/*
 * Turns a PlayerUiState snapshot into the scrolling body of each player tab and sends every
 * action, artwork request and page request out through callbacks, so the caller owns every state
 * change. GlobalContent and LibraryContent are lazy lists that page their artists. They append a
 * LoadMoreTrigger item at the end that calls onLoadMore when composed, and leave that item out
 * while a load, a further page or an error is pending. Artist rows ask for their artwork through
 * onMediaImageNeeded and show the bitmap that mediaImageFor finds for them in state.mediaImages.
 * SearchContent is a plain Column in which the state picks between a spinner, an error, an empty
 * message and the results.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiTextMuted

// Bodies of the three tabs (Global, Search, Library) and the small pieces they share.

@Composable
fun GlobalContent(
    state: PlayerUiState,
    onProfileClick: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
) {
    // Read once, so every condition and row below works from the same list.
    val artists = state.globalArtists
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PlayerTabHeader("Global", artistsSubtitle(state), state.userName, onProfileClick)
        }
        // The big spinner shows only before the first page arrives; if rows already exist, a
        // reload keeps them on screen with no spinner.
        if (state.isGlobalArtistsLoading && artists.isEmpty()) {
            item { LoadingBlock(180.dp) }
        }
        items(artists) { artist ->
            MediaListRow(artist.name, artistCounts(artist), artist.id, artist.imageUrl, state.mediaImages, 28, onMediaImageNeeded) {
                onArtistClick(artist)
            }
        }
        // The error item comes after the rows, so a failed later page leaves the pages already
        // loaded in place, with retry below them.
        state.globalArtistsError?.let { message ->
            item { ReleaseDetailError(message, onRetry, title = "Could not load artists") }
        }
        // While a further page loads, this small 56 dp spinner sits under the existing rows
        // instead of the full-size one.
        if (state.isGlobalArtistsLoadingMore) {
            item { LoadingBlock(56.dp) }
        }
        // Composed only once the list end scrolls into view, which asks for the next page.
        if (artists.isNotEmpty() && state.globalArtistsHasMore && !state.isGlobalArtistsLoading &&
            !state.isGlobalArtistsLoadingMore && state.globalArtistsError == null
        ) {
            // The trigger is left out while a load, a further page or an error is pending, so
            // onLoadMore is not asked again until the previous request has ended; the size key
            // makes a list that grew from 20 to 40 rows ask once more.
            item { LoadMoreTrigger(artists.size, onLoadMore) }
        }
    }
}

@Composable
fun SearchContent(
    state: PlayerUiState,
    onProfileClick: () -> Unit,
    onQueryChange: (String) -> Unit,
    onRetry: () -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onTrackClick: (TrackCard) -> Unit,
    onToggleLike: (Long) -> Unit,
    onPlayNext: (TrackCard) -> Unit,
    onPlayLast: (TrackCard) -> Unit,
    onShare: (TrackCard) -> Unit,
    onAddToPlaylist: (TrackCard) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        PlayerTabHeader("Search", "Artists and tracks on this server", state.userName, onProfileClick)
        Spacer(Modifier.height(16.dp))
        // The field shows state.searchQuery, so typed text appears only once the caller stores the
        // new query passed to onQueryChange.
        PlayerTextField(
            value = state.searchQuery,
            onValueChange = onQueryChange,
            label = "Search artists and tracks",
        )
        Spacer(Modifier.height(20.dp))

        // While results is null and nothing is loading or failed, no branch matches and nothing
        // shows under the field.
        val results = state.searchResults
        // Branch order sets precedence: a running search hides both an error and older results,
        // and an error hides older results.
        when {
            state.isSearchLoading -> LoadingBlock(180.dp)
            state.searchError != null -> ReleaseDetailError(state.searchError, onRetry, title = "Search failed")
            results != null -> {
                // Artists of the matching tracks follow the direct matches, each artist once.
                val artists = (results.artistMatches + results.trackArtists).distinctBy { it.id }
                // With both lists empty, only this message shows, because neither section below
                // passes its check.
                if (artists.isEmpty() && results.tracks.isEmpty()) {
                    Text(
                        text = "No results",
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (artists.isNotEmpty()) {
                    SectionTitle(title = "Artists")
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        artists.forEach { artist ->
                            MediaListRow(artist.name, artistCounts(artist), artist.id, artist.imageUrl, state.mediaImages, 28, onMediaImageNeeded) {
                                onArtistClick(artist)
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                if (results.tracks.isNotEmpty()) {
                    SectionTitle(title = "Tracks")
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Numbers shown are 1-based (index 0 shows as 1); the liked flag is
                        // membership of the id in state.likedTrackIds, and each action lambda
                        // captures this row's track.
                        results.tracks.forEachIndexed { index, track ->
                            ArtistDetailTrackRow(
                                index + 1,
                                track,
                                mediaImageFor(state.mediaImages, track.coverUrl),
                                track.id in state.likedTrackIds,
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
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
internal fun LibraryContent(
    state: PlayerUiState,
    onProfileClick: () -> Unit,
    onLoad: () -> Unit,
    onRetryPlaylists: () -> Unit,
    onRetryArtists: () -> Unit,
    onLoadMoreArtists: () -> Unit,
    onPlaylistClick: (PlaylistCard) -> Unit,
    onMediaImageNeeded: (String?) -> Unit,
    onArtistClick: (ArtistCard) -> Unit,
) {
    // Keyed on Unit, so onLoad runs once each time LibraryContent enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    val artists = state.libraryArtists
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PlayerTabHeader("Library", librarySubtitle(state), state.userName, onProfileClick)
        }
        item { SectionTitle(title = "Playlists") }
        // When order: a spinner or an error only while there are no playlists yet; once any are
        // loaded, the rows stay and a later load or error is not shown here.
        item {
            when {
                state.isPlaylistsLoading && state.playlists.isEmpty() -> LoadingBlock(120.dp)
                state.playlistsError != null && state.playlists.isEmpty() ->
                    ReleaseDetailError(state.playlistsError, onRetryPlaylists, title = "Could not load playlists")
                state.playlists.isEmpty() -> Text(
                    text = "No playlists yet",
                    color = FurumiTextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LibraryRows(state.playlists, onPlaylistClick)
            }
        }
        // Spacer and title share one item, so they scroll together and the title gets 12 dp on top
        // of the list's own gap.
        item {
            Spacer(Modifier.height(12.dp))
            SectionTitle(title = "Your artists")
        }
        // As on the Global tab, the spinner covers only the first page of artists.
        if (state.isLibraryArtistsLoading && artists.isEmpty()) {
            item { LoadingBlock(120.dp) }
        }
        items(artists) { artist ->
            MediaListRow(artist.name, artistCounts(artist), artist.id, artist.imageUrl, state.mediaImages, 28, onMediaImageNeeded) {
                onArtistClick(artist)
            }
        }
        // Unlike the playlists block, this error shows even when artist rows are already listed.
        state.libraryArtistsError?.let { message ->
            item { ReleaseDetailError(message, onRetryArtists, title = "Could not load artists") }
        }
        // For example, an empty list with a failed load shows only the error above, not this
        // message.
        if (artists.isEmpty() && !state.isLibraryArtistsLoading && state.libraryArtistsError == null) {
            item {
                Text(
                    text = "No artists yet",
                    color = FurumiTextMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (state.isLibraryArtistsLoadingMore) {
            item { LoadingBlock(56.dp) }
        }
        if (artists.isNotEmpty() && state.libraryArtistsHasMore && !state.isLibraryArtistsLoading &&
            !state.isLibraryArtistsLoadingMore && state.libraryArtistsError == null
        ) {
            // Same paging rule as the Global tab, but paged through onLoadMoreArtists.
            item { LoadMoreTrigger(artists.size, onLoadMoreArtists) }
        }
    }
}

// Title, subtitle and the round profile button holding the user's initial.
@Composable
internal fun PlayerTabHeader(
    title: String,
    subtitle: String,
    userName: String,
    onProfileClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column the width left over, so the 40 dp button keeps its size
        // and a long subtitle is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Clipping comes before background and clickable, so the fill and the press ripple stay
        // inside the circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(FurumiNeonPink)
                .clickable(role = Role.Button, onClick = onProfileClick)
                .semantics { contentDescription = "Profile" },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = userName.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

// One artist or release: artwork (image or letter placeholder), title and a muted line below.
@Composable
internal fun MediaListRow(
    title: String,
    subtitle: String,
    seedId: Long,
    imageUrl: String?,
    mediaImages: Map<String, Bitmap>,
    cornerRadius: Int,
    onMediaImageNeeded: (String?) -> Unit,
    onClick: () -> Unit,
) {
    // Runs once for each imageUrl this row shows, including null, so the callback must accept
    // null; a lazy row that scrolls off and back asks again.
    LaunchedEffect(imageUrl) { onMediaImageNeeded(imageUrl) }
    // Clip goes before clickable so the ripple has rounded corners; padding goes after it, so the
    // 2 dp stay inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The artwork gets the title and seedId along with what mediaImageFor returns for imageUrl
        // from the shared image map.
        MediaArtwork(title, seedId, mediaImageFor(mediaImages, imageUrl), Modifier.size(56.dp), cornerRadius)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shared by all three artist lists; it joins the release and track counts with " / ".
 */
internal fun artistCounts(artist: ArtistCard): String =
    "${pluralCount(artist.releaseCount, "release")} / ${pluralCount(artist.trackCount, "track")}"

@Composable
internal fun LoadingBlock(height: Dp) {
    // The fixed height reserves the space the content will take; callers use 180, 120 or 56 dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = FurumiNeonPink,
            strokeWidth = 2.dp,
        )
    }
}

// Keyed on the list size, so each newly reached end asks for one more page.
@Composable
private fun LoadMoreTrigger(
    itemCount: Int,
    onLoadMore: () -> Unit,
) {
    LaunchedEffect(itemCount) { onLoadMore() }
    // A 1 dp spacer gives the trigger item a height in the list.
    Spacer(Modifier.height(1.dp))
}

// Single-line field styled like the sign-in screen's fields.
@Composable
internal fun PlayerTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    // Fields always fill the width; the focused border and label turn FurumiNeonPink, and
    // unfocused ones use FurumiLine and the muted text color.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onBackground,
            unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
            focusedContainerColor = FurumiSurface,
            unfocusedContainerColor = FurumiSurface,
            focusedBorderColor = FurumiNeonPink,
            unfocusedBorderColor = FurumiLine,
            focusedLabelColor = FurumiNeonPink,
            unfocusedLabelColor = FurumiTextMuted,
        ),
    )
}
