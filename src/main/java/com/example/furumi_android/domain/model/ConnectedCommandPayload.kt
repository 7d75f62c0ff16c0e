/*
 * Bundles a command's arguments; every field except the track list is nullable, so any of them may
 * be absent.
 */
package com.example.furumi_android.domain.model

data class ConnectedCommandPayload(
    val playbackState: ConnectedPlaybackState?,
    val tracks: List<TrackCard>,
    val index: Int?,
    val time: Double?,
    val volume: Double?,
    val shuffle: Boolean?,
    val repeatMode: String?,
    val fromIndex: Int?,
    val toIndex: Int?,
)
