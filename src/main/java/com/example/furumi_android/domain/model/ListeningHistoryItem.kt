package com.example.furumi_android.domain.model

/**
 * playedAt is held as a String, not parsed; durationListenedSeconds may be null.
 */
data class ListeningHistoryItem(
    val id: Long,
    val trackId: Long,
    val title: String,
    val artists: List<String>,
    val releaseTitle: String?,
    val playedAt: String,
    val durationListenedSeconds: Int?,
    val completed: Boolean
)
