package com.example.furumi_android.domain.model

/** A single track / library card. */
data class TrackCard(
    val id: Long,
    val title: String,
    val trackNumber: Int?,
    val discNumber: Int?,
    val durationSeconds: Int?,
    /** Display strings for the artists. */
    val artists: List<String>,
    /** Navigable main-artist refs. */
    val artistRefs: List<ArtistRef> = emptyList(),
    /** Navigable featured-artist refs. */
    val featuredArtistRefs: List<ArtistRef> = emptyList(),
    val releaseTitle: String?,
    val coverUrl: String?,
    val streamUrl: String,
)
