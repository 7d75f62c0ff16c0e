/*
 * An artist's summary together with their releases, top tracks and featured tracks.
 */
package com.example.furumi_android.domain.model

data class ArtistDetail(
    val artist: ArtistCard,
    val releases: List<ReleaseCard>,
    val topTracks: List<TrackCard>,
    val featuredTracks: List<TrackCard>,
)
