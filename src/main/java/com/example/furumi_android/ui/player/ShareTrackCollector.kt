/*
 * Shares each emitted string as plain text by opening the system share sheet from the given
 * context.
 */
package com.example.furumi_android.ui.player

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.FlowCollector

internal class ShareTrackCollector(
    private val context: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, value)
            type = "text/plain"
        }
        // Wrapping the intent in a chooser makes the user pick a target app each time.
        context.startActivity(Intent.createChooser(intent, "Share track"))
    }
}
