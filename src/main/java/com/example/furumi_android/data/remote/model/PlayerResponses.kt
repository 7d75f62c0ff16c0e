/*
 * Converts network response models for play history, artists, releases, search results, tracks and
 * playlists into domain models, and turns a domain track back into a track response. Mappers into
 * the domain that carry images or audio take a baseUrl and send each cover, image and stream path
 * through toAbsoluteMediaUrl. Detail responses may hold a nested card or only flat fields; when
 * the nested card is null, a card is rebuilt from the flat fields with placeholder defaults and
 * counts taken from the mapped lists. Artist lists fall back to featured artists whenever the main
 * artist list is empty.
 */
package com.example.furumi_android.data.remote.model

import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ArtistPage
import com.example.furumi_android.domain.model.ArtistRef
import com.example.furumi_android.domain.model.ListeningHistoryItem
import com.example.furumi_android.domain.model.ListeningHistoryPage
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.PlaylistDetail
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.model.SearchResults
import com.example.furumi_android.domain.model.TrackCard

fun PlayHistoryPageResponse.toDomain(): ListeningHistoryPage {
    return ListeningHistoryPage(
        items = items.map(PlayHistoryItemResponse::toDomain),
        total = total,
        page = page,
        perPage = perPage,
    )
}

/**
 * The history entry's own title is used unless blank, and its release title unless null; otherwise
 * both come from the nested track. Artist names come from the track's artists, or its featured
 * artists when there are none. durationListened stays null when absent.
 */
private fun PlayHistoryItemResponse.toDomain(): ListeningHistoryItem {
    return ListeningHistoryItem(
        id = id,
        trackId = trackId,
        trackTitle = trackTitle.takeIf { it.isNotBlank() } ?: track.title,
        artists = (track.artists.ifEmpty { track.featuredArtists }).map { it.name },
        releaseTitle = releaseTitle ?: track.releaseTitle,
        playedAt = playedAt,
        durationListened = durationListened?.toInt(),
        completed = completed,
    )
}

fun ArtistPageResponse.toDomain(baseUrl: String): ArtistPage {
    return ArtistPage(
        items = items.map { response -> response.toDomain(baseUrl) },
        total = total,
        page = page,
        perPage = perPage,
        hasMore = hasMore,
    )
}

fun ArtistDetailResponse.toDomain(baseUrl: String): ArtistDetail {
    // Lists are mapped first so that their sizes can stand in for missing counts in the fallback
    // card.
    val mappedReleases = releases.map { it.toDomain(baseUrl) }
    val mappedTopTracks = topTracks.map { it.toDomain(baseUrl) }
    val mappedFeaturedTracks = featuredTracks.map { it.toDomain(baseUrl) }

    // With no nested artist, the card comes from the flat fields. For example, null trackCount
    // with 3 top tracks and 2 featured tracks gives trackCount 5, and a missing id becomes 0.
    return ArtistDetail(
        artist = artist?.toDomain(baseUrl) ?: ArtistCard(
            id = id ?: 0L,
            name = name ?: "Unknown artist",
            imageUrl = imageUrl.toAbsoluteMediaUrl(baseUrl),
            releaseCount = releaseCount ?: mappedReleases.size,
            trackCount = trackCount ?: (mappedTopTracks.size + mappedFeaturedTracks.size),
        ),
        releases = mappedReleases,
        topTracks = mappedTopTracks,
        featuredTracks = mappedFeaturedTracks,
    )
}

fun ReleaseDetailResponse.toDomain(baseUrl: String): ReleaseDetail {
    val mappedTracks = tracks.map { it.toDomain(baseUrl) }

    return ReleaseDetail(
        release = release?.toDomain(baseUrl) ?: ReleaseCard(
            id = id ?: 0L,
            title = title ?: "Unknown release",
            releaseType = releaseType,
            year = year,
            coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl),
            trackCount = trackCount ?: mappedTracks.size,
        ),
        artists = artists.map { response -> response.toDomain(baseUrl) },
        tracks = mappedTracks,
    )
}

fun SearchResponse.toDomain(baseUrl: String): SearchResults {
    // Artists without an id are keyed by the hash of their name
    val derivedArtists = tracks
        .flatMap { track -> track.artists.ifEmpty { track.featuredArtists } }
        .distinctBy { ref -> ref.id ?: ref.name.hashCode().toLong() }
        .map { ref ->
            ArtistCard(
                id = ref.id ?: ref.name.hashCode().toLong(),
                name = ref.name,
                imageUrl = null,
                releaseCount = 0,
                trackCount = 0,
            )
        }

    return SearchResults(
        artistMatches = artists.map { response -> response.toDomain(baseUrl) },
        trackArtists = derivedArtists,
        tracks = tracks.map { response -> response.toDomain(baseUrl) },
    )
}

private fun ArtistCardResponse.toDomain(baseUrl: String): ArtistCard {
    return ArtistCard(
        id = id,
        name = name,
        imageUrl = imageUrl.toAbsoluteMediaUrl(baseUrl),
        releaseCount = releaseCount,
        trackCount = trackCount,
    )
}

private fun ReleaseCardResponse.toDomain(baseUrl: String): ReleaseCard {
    return ReleaseCard(
        id = id,
        title = title,
        releaseType = releaseType,
        year = year,
        coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl),
        trackCount = trackCount,
    )
}

fun TrackItemResponse.toDomain(baseUrl: String): TrackCard {
    // Only the display names use the featured fallback; artistRefs and featuredArtistRefs keep the
    // two lists as received.
    val resolvedArtists = artists.ifEmpty { featuredArtists }
    // A missing id becomes 0 and a missing duration 0, and toInt drops the fractional part, so
    // 215.9 seconds becomes 215. A missing or blank stream path becomes an empty string rather
    // than null.
    return TrackCard(
        id = id ?: 0L,
        title = title,
        trackNumber = trackNumber,
        discNumber = discNumber,
        durationSeconds = durationSeconds?.toInt() ?: 0,
        artists = resolvedArtists.map { ref -> ref.name },
        artistRefs = artists.map { response -> response.toDomain() },
        featuredArtistRefs = featuredArtists.map { response -> response.toDomain() },
        releaseTitle = releaseTitle,
        coverUrl = coverUrl.toAbsoluteMediaUrl(baseUrl),
        streamUrl = streamUrl.toAbsoluteMediaUrl(baseUrl).orEmpty(),
    )
}

fun TrackCard.toTrackItemResponse(): TrackItemResponse {
    // Without artist refs, build placeholders from the names with negative ids
    val resolvedArtistRefs = if (artistRefs.isNotEmpty()) {
        artistRefs
    } else {
        // For example, names ["A", "B"] become refs with ids -1 and -2.
        artists.mapIndexed { index, name -> ArtistRef(id = -(index + 1L), name = name) }
    }

    // coverUrl and streamUrl are copied unchanged; no baseUrl is applied in this direction.
    return TrackItemResponse(
        id = id,
        title = title,
        trackNumber = trackNumber,
        discNumber = discNumber,
        durationSeconds = durationSeconds?.toDouble() ?: 0.0,
        artists = resolvedArtistRefs.map { ref -> ref.toResponse() },
        featuredArtists = featuredArtistRefs.map { ref -> ref.toResponse() },
        releaseTitle = releaseTitle,
        coverUrl = coverUrl,
        streamUrl = streamUrl,
    )
}

/**
 * A missing id maps to 0, so every id-less ref ends up with the same id.
 */
private fun ArtistRefResponse.toDomain(): ArtistRef = ArtistRef(
    id = id ?: 0L,
    name = name,
)

private fun ArtistRef.toResponse(): ArtistRefResponse = ArtistRefResponse(
    id = id,
    name = name,
)

/**
 * Unwraps the list held in the response; the next function maps a bare list the same way.
 */
fun PlaylistListResponse.toDomain(): List<PlaylistCard> {
    return playlists.map { it.toDomain() }
}

fun List<PlaylistCardResponse>.toDomain(): List<PlaylistCard> {
    return map(PlaylistCardResponse::toDomain)
}

fun PlaylistDetailResponse.toDomain(baseUrl: String): PlaylistDetail {
    val mappedTracks = tracks.map { it.toDomain(baseUrl) }

    // Without a nested playlist, the fallback uses "Untitled playlist", false for each missing
    // flag, and the mapped track count when trackCount is null.
    return PlaylistDetail(
        playlist = playlist?.toDomain() ?: PlaylistCard(
            id = id ?: 0L,
            title = title ?: "Untitled playlist",
            trackCount = trackCount ?: mappedTracks.size,
            isPublic = isPublic ?: false,
            isOwn = isOwn ?: false,
            ownerName = ownerName,
            isSaved = isSaved ?: false,
            kind = kind,
        ),
        description = description,
        tracks = mappedTracks,
    )
}

private fun PlaylistCardResponse.toDomain(): PlaylistCard {
    return PlaylistCard(
        id = id,
        title = title,
        trackCount = trackCount,
        isPublic = isPublic,
        isOwn = isOwn,
        ownerName = ownerName,
        isSaved = isSaved,
        kind = kind,
    )
}

private fun String?.toAbsoluteMediaUrl(baseUrl: String): String? {
    val rawValue = this?.trim()?.takeIf { it.isNotBlank() } ?: return null
    if (rawValue.startsWith("http://", ignoreCase = true) || rawValue.startsWith("https://", ignoreCase = true)) {
        return rawValue
    }

    val normalizedBaseUrl = baseUrl.trimEnd('/')
    val normalizedPath = if (rawValue.startsWith('/')) rawValue else "/$rawValue"
    return normalizedBaseUrl + normalizedPath
}
