/*
 * Combines a release's card with its artist list and track list in one value.
 */
package com.example.furumi_android.domain.model

data class ReleaseDetail(
    val release: ReleaseCard,
    val artists: List<ArtistCard>,
    val tracks: List<TrackCard>,
)
