/*
 * Bundles a playlist's card metadata with an optional description and its track list.
 */
package com.example.furumi_android.domain.model

data class PlaylistDetail(
    val playlist: PlaylistCard,
    val description: String?,
    val tracks: List<TrackCard>,
)
