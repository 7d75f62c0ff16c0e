/*
 * Draws two stateless Compose pieces for acting on a track: a dropdown of track actions and an
 * overlay for picking a playlist. Every user choice goes back to the caller through a lambda
 * parameter. The caller also supplies all of the displayed state: expanded, isLiked, playlists and
 * isLoading. The dialog asks the caller to load playlists when it first appears, then draws a
 * loading, empty or list state from what the caller passes in.
 */
package com.example.furumi_android.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiSurfaceHigh
import com.example.furumi_android.ui.theme.FurumiTextMuted

/**
 * The menu shows only while expanded is true, and an outside tap or back press calls onDismiss. No
 * item calls onDismiss itself, so the caller must close the menu after handling a choice.
 */
@Composable
fun TrackContextMenu(
    expanded: Boolean,
    isLiked: Boolean,
    onDismiss: () -> Unit,
    onToggleLike: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayLast: () -> Unit,
    onShare: () -> Unit,
    onAddToPlaylist: () -> Unit
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // The label depends on isLiked, where true shows "Unlike" and false shows "Like", but both
        // cases call the same onToggleLike.
        DropdownMenuItem(
            text = { Text(if (isLiked) "Unlike" else "Like") },
            onClick = onToggleLike
        )
        DropdownMenuItem(
            text = { Text("Play next") },
            onClick = onPlayNext
        )
        DropdownMenuItem(
            text = { Text("Play last") },
            onClick = onPlayLast
        )
        DropdownMenuItem(
            text = { Text("Share") },
            onClick = onShare
        )
        DropdownMenuItem(
            text = { Text("Add to playlist") },
            onClick = onAddToPlaylist
        )
    }
}

/**
 * Draws a full-size Surface in place instead of opening a platform dialog, so it covers only the
 * area its parent gives it. Choosing a playlist reports its id without dismissing, so closing is
 * left to the caller.
 */
@Composable
fun AddToPlaylistDialog(
    playlists: List<PlaylistCard>,
    isLoading: Boolean,
    onLoadPlaylists: () -> Unit,
    onPlaylistSelected: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Keying on Unit runs the load once each time the dialog enters composition. Recompositions
    // with new playlists or isLoading values do not reload.
    LaunchedEffect(Unit) {
        onLoadPlaylists()
    }

    // This dimmed full-size surface is the scrim, and because it is clickable a tap anywhere
    // around the card calls onDismiss.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss),
        color = Color.Black.copy(alpha = 0.6f)
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .width(300.dp)
                    .clickable(enabled = false, onClick = {}),
                shape = RoundedCornerShape(16.dp),
                color = FurumiSurfaceHigh,
                border = BorderStroke(1.dp, FurumiLine)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        "Add to playlist",
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // isLoading takes priority over the list contents. For example, isLoading true
                    // with three playlists still shows only the spinner. The empty message appears
                    // only when loading is false and the list is empty.
                    if (isLoading) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = FurumiNeonPink,
                                strokeWidth = 2.dp
                            )
                        }
                    } else if (playlists.isEmpty()) {
                        Text(
                            "No playlists found",
                            color = FurumiTextMuted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        // Playlists go in a plain Column built with forEach, which is neither lazy
                        // nor scrollable, so every row is composed at once and a long list makes
                        // the card taller.
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each row passes its own playlist's id to onPlaylistSelected.
                            // Clipping before clickable keeps the ripple inside the 8.dp rounded
                            // corners.
                            playlists.forEach { playlist ->
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { onPlaylistSelected(playlist.id) },
                                    shape = RoundedCornerShape(8.dp),
                                    color = FurumiSurface,
                                    border = BorderStroke(1.dp, FurumiLine)
                                ) {
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        // The title is cut to one line with an ellipsis, so long
                                        // names do not make a row taller.
                                        Text(
                                            playlist.title,
                                            color = MaterialTheme.colorScheme.onBackground,
                                            style = MaterialTheme.typography.labelLarge,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )
                                        // The count is shown as given, so a trackCount of 1 reads
                                        // "1 tracks".
                                        Text(
                                            "${playlist.trackCount} tracks",
                                            color = FurumiTextMuted,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    // Cancel calls the same onDismiss as the scrim. Because the padding comes
                    // after clickable, the padded area is part of the touch target, and the clip
                    // gives the ripple rounded corners.
                    Text(
                        "Cancel",
                        modifier = Modifier
                            .align(Alignment.End)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }
}
