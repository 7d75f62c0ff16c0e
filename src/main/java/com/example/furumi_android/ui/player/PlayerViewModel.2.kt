package com.example.furumi_android.ui.player

import android.graphics.Bitmap

import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJam
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.model.SearchResults
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.playback.AudioPlaybackState

/**
 * Prefers the jam matching currentJamId, then the first active one; with neither, nothing is being
 * controlled. Controlling means member but not owner.
 */
internal fun ConnectedDevicesState.isControllingRemoteJam(): Boolean {
    val activeJam =
        jams.firstOrNull { it.id == currentJamId }
            ?: jams.firstOrNull { it.isActive }
            ?: return false
    return activeJam.isMember && !activeJam.isOwner
}

/**
 * Returns null without a current track or with an empty queue. Milliseconds become fractional
 * seconds, e.g. 1500 ms gives 1.5.
 */
internal fun AudioPlaybackState.toConnectedPlaybackState(): ConnectedPlaybackState? {
    val track = currentTrack ?: return null
    if (queue.isEmpty()) return null
    return ConnectedPlaybackState(
        currentTrack = track,
        queue = queue,
        currentIndex = currentIndex.coerceAtLeast(0),
        currentTimeSeconds = positionMs / 1000.0,
        durationSeconds = durationMs / 1000.0,
        isPaused = !isPlaying,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume,
    )
}

/**
 * An empty map returns this unchanged; ids missing from the map keep their existing card.
 */
internal fun SearchResults.withArtistCards(artistCards: Map<Long, ArtistCard>): SearchResults {
    if (artistCards.isEmpty()) return this
    return copy(
        artistMatches = artistMatches.map { artistCards[it.id] ?: it },
        trackArtists = trackArtists.map { artistCards[it.id] ?: it },
    )
}

internal fun String.withoutLineBreaks(): String = replace("\r", "").replace("\n", "")

/**
 * Unchanged when the preferred cover is null or blank, or belongs to another release.
 */
internal fun ReleaseDetail.withPreferredReleaseArtwork(preferred: ReleaseCard): ReleaseDetail {
    val preferredCoverUrl = preferred.coverUrl?.takeIf { it.isNotBlank() } ?: return this
    if (release.id != preferred.id) return this
    // Captured before the release cover is replaced, so tracks compare against the old one.
    val playerReleaseCoverUrl = release.coverUrl
    return copy(
        release = release.copy(coverUrl = preferredCoverUrl),
        // Tracks without artwork or sharing the release's old artwork take the preferred cover.
        tracks = tracks.map { track ->
            if (track.coverUrl.isNullOrBlank() || track.coverUrl.sameMediaImageResource(playerReleaseCoverUrl)) {
                track.copy(coverUrl = preferredCoverUrl)
            } else {
                track
            }
        },
    )
}

private fun String?.sameMediaImageResource(other: String?): Boolean {
    // Null or blank never matches, so two missing covers are not treated as the same image.
    if (isNullOrBlank() || other.isNullOrBlank()) return false
    return canonicalMediaImageResource(this) == canonicalMediaImageResource(other)
}

internal fun Map<String, Bitmap>.findEquivalentMediaImage(url: String): Bitmap? {
    val requestedResource = canonicalMediaImageResource(url)
    return entries.firstOrNull { (knownUrl, _) -> canonicalMediaImageResource(knownUrl) == requestedResource }?.value
}
