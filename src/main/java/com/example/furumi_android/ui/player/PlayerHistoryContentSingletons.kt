/*
 * Holds one stored composable lambda that draws the empty play-history message: a padded column
 * with a title, a small gap and a muted hint line.
 */
package com.example.furumi_android.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.furumi_android.ui.theme.FurumiTextMuted

/**
 * Because the lambda is a property of an object, it is built once and every caller receives the
 * same instance.
 */
object PlayerHistoryContentSingletons {
    // Empty-state content shown while the play history has no entries.
    internal val emptyHistoryContent: @Composable () -> Unit = {
        Column(Modifier.padding(16.dp)) {
            // The title takes its colour and type style from the current MaterialTheme.
            Text(
                text = "No plays yet",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(6.dp))
            // The hint uses the fixed FurumiTextMuted colour rather than a theme colour-scheme
            // role.
            Text(
                text = "Tracks you play will appear here.",
                color = FurumiTextMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
