package com.example.furumi_android.domain.model

/**
 * playedAt is held as a String, not parsed; durationListened may be null.
 */
data class ListeningHistoryItem(
    val id: Long,
    val trackId: Long,
    val trackTitle: String,
    val artists: List<String>,
    val releaseTitle: String?,
    val playedAt: String,
    val durationListened: Int?,
    val completed: Boolean
)
