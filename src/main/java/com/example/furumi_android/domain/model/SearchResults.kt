/*
 * Holds search results as three separate lists: artist matches, track artists and tracks.
 */
package com.example.furumi_android.domain.model

data class SearchResults(
    val artistMatches: List<ArtistCard>,
    val trackArtists: List<ArtistCard>,
    val tracks: List<TrackCard>,
)
