package com.example.furumi_android.ui.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.furumi_android.domain.model.ListeningHistoryItem
import com.example.furumi_android.ui.theme.FurumiBlack
import com.example.furumi_android.ui.theme.FurumiElectricCyan
import com.example.furumi_android.ui.theme.FurumiLine
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiSurfaceHigh
import com.example.furumi_android.ui.theme.FurumiTextMuted

// The floating profile menu and the listening history panel it opens.

@Composable
fun ProfileMenu(
    state: PlayerUiState,
    onHistoryClick: () -> Unit,
    onDeviceSelected: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.width(260.dp),
        shape = RoundedCornerShape(14.dp),
        color = FurumiSurfaceHigh,
        border = BorderStroke(1.dp, FurumiLine),
    ) {
        Column(modifier = Modifier.padding(vertical = 12.dp)) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(
                    text = state.userName,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (state.serverUrl.isNotBlank()) {
                    Text(
                        text = state.serverUrl,
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = FurumiLine)
            ProfileMenuItem(label = "History", onClick = onHistoryClick)

            val devices = state.connectedDevicesState?.devices.orEmpty()
            if (devices.isNotEmpty()) {
                HorizontalDivider(color = FurumiLine)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Devices",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = FurumiTextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Column(Modifier.padding(horizontal = 16.dp)) {
                    devices.forEach { device -> ConnectedDeviceRow(device, onDeviceSelected) }
                }
            }

            HorizontalDivider(color = FurumiLine)
            if (state.isLoggingOut) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = FurumiNeonPink,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Logging out…",
                        color = FurumiTextMuted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            } else {
                ProfileMenuItem(label = "Logout", onClick = onLogout)
            }
        }
    }
}

@Composable
private fun ProfileMenuItem(
    label: String,
    onClick: () -> Unit,
) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
fun ListeningHistoryPanel(
    state: PlayerUiState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    val items = state.listeningHistory
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FurumiBlack)
            // Taps on empty parts of the panel stop here instead of reaching the screen below.
            .pointerInput(Unit) { detectTapGestures { } }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        DetailBackRow(label = "History", onBack = onClose)
        Spacer(Modifier.height(4.dp))
        Text(
            text = pluralCount(state.listeningHistoryTotal, "play"),
            color = FurumiTextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        when {
            state.isListeningHistoryLoading && items.isEmpty() -> LoadingBlock(180.dp)
            state.listeningHistoryError != null && items.isEmpty() -> ReleaseDetailError(
                state.listeningHistoryError,
                onRetry,
                title = "Could not load history",
            )
            items.isEmpty() -> PlayerHistoryContentSingletons.emptyHistoryContent()
            else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items.forEach { item -> ListeningHistoryRow(item) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ListeningHistoryRow(item: ListeningHistoryItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AlbumArtwork(
            colors = historyArtworkColors(item.trackId),
            modifier = Modifier.size(48.dp),
            cornerRadius = 6,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = item.trackTitle,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.artists.joinToString(", ").ifBlank { item.releaseTitle.orEmpty() }.ifBlank { "Unknown artist" },
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.playedAt,
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = formatListenedDuration(item.durationListened),
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (item.completed) {
                Text(
                    text = "Completed",
                    color = FurumiElectricCyan,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
