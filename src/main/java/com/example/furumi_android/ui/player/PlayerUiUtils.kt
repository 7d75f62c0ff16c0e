/*
 * Turns player UI state and domain cards into display strings, picks cached artwork bitmaps, and
 * maps ids to gradient palettes. The text helpers share pluralCount and a "minutes:seconds"
 * layout, showing "--" or "0:00" when a value is missing. mediaImageFor tries an exact URL match
 * first, then compares canonicalMediaImageResource results so that a cached size variant can stand
 * in. The palette helpers reduce an id with a non-negative modulo, so the same id always gets the
 * same colors.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.ui.theme.FurumiBlack
import com.example.furumi_android.ui.theme.FurumiElectricCyan
import com.example.furumi_android.ui.theme.FurumiHotOrange
import com.example.furumi_android.ui.theme.FurumiNeonPink
import com.example.furumi_android.ui.theme.FurumiNeonViolet
import com.example.furumi_android.ui.theme.FurumiSurface
import com.example.furumi_android.ui.theme.FurumiSurfaceHigh

fun artistsSubtitle(
    uiState: PlayerUiState
): String {
    // A total of zero shows a generic label instead of "0 artists".
    return if (uiState.globalArtistsTotal > 0) {
        pluralCount(uiState.globalArtistsTotal, "artist")
    } else {
        "Artists on this server"
    }
}

fun librarySubtitle(
    uiState: PlayerUiState
): String {
    return if (uiState.libraryArtistsTotal > 0) {
        pluralCount(uiState.libraryArtistsTotal, "uploaded artist")
    } else {
        "Your uploads"
    }
}

fun pluralCount(
    count: Long,
    singular: String
): String {
    // Only a count of exactly 1 stays singular, so 0 gives "0 tracks". The plural form just
    // appends "s".
    val label = if (count == 1L) singular else "${singular}s"
    return "$count $label"
}

fun pluralCount(
    count: Int,
    singular: String
): String {
    return pluralCount(count.toLong(), singular)
}

fun formatListenedDuration(
    seconds: Int?
): String {
    return if (seconds != null && seconds > 0) {
        // Example: 125 gives 2 and 5, which renders as "2:05". Minutes are never rolled into
        // hours. Null, zero or negative input gives "--".
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        "$minutes:${remainingSeconds.toString().padStart(2, '0')}"
    } else {
        "--"
    }
}

fun formatDuration(
    seconds: Int?
): String {
    return if (seconds != null && seconds > 0) {
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        "$minutes:${remainingSeconds.toString().padStart(2, '0')}"
    } else {
        "--"
    }
}

fun formatPlaybackTime(
    milliseconds: Long
): String {
    if (milliseconds <= 0L) return "0:00"

    // Integer division drops the partial second, so 59_999 ms shows "0:59".
    val totalSeconds = milliseconds / 1_000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L

    return "$minutes:${seconds.toString().padStart(2, '0')}"
}

fun trackSubtitle(track: TrackCard): String {
    // Falls back to the release title when there are no artists or the joined names are blank.
    val trackArtists = track.artists.joinToString(", ")
        .ifBlank { track.releaseTitle.orEmpty() }

    return trackArtists.ifBlank { "Unknown artist" }
}

fun releaseMeta(release: ReleaseCard): String {
    // Underscores become spaces, so "live_album" becomes "live album". A blank type or a null year
    // is dropped so no empty piece sits between the " / " separators. The track count is always
    // shown.
    val type = release.releaseType
        ?.replace('_', ' ')
        ?.takeIf { it.isNotBlank() }

    return listOfNotNull(
        release.year?.toString(),
        type,
        pluralCount(release.trackCount, "track")
    ).joinToString(" / ")
}

fun releaseArtistsText(artists: List<ArtistCard>): String {
    return artists.joinToString(", ") { it.name }
        .ifBlank { "Unknown artist" }
}

fun playlistMeta(playlist: PlaylistCard): String {
    val type = playlist.kind
        ?.replace('_', ' ')
        ?.takeIf { it.isNotBlank() }

    return listOfNotNull(
        type,
        playlist.ownerName?.takeIf { it.isNotBlank() },
        pluralCount(playlist.trackCount, "track")
    ).joinToString(" / ")
}

fun mediaImageFor(
    mediaImages: Map<String, Bitmap>,
    url: String?
): Bitmap? {
    // A null or blank URL returns null without looking in the map.
    val imageUrl = url?.takeIf { it.isNotBlank() } ?: return null

    // Falls back to any cached size variant of the same media resource.
    return mediaImages[imageUrl]
        ?: run {
            // The fallback canonicalizes every cached key on each miss. The first matching entry
            // in the map's iteration order wins.
            val requestedResource = canonicalMediaImageResource(imageUrl)
            mediaImages.entries.firstOrNull { (key, _) ->
                canonicalMediaImageResource(key) == requestedResource
            }?.value
        }
}

val imageVariantSegments = setOf("small", "medium", "large")

// Drops the query and a trailing size segment that follows a numeric media id.
fun canonicalMediaImageResource(url: String): String {
    val path = url.substringBefore('?').trimEnd('/')
    val lastSlash = path.lastIndexOf('/')
    if (lastSlash < 0) return path

    val lastSegment = path.substring(lastSlash + 1).lowercase()
    if (lastSegment !in imageVariantSegments) return path

    val withoutVariant = path.substring(0, lastSlash)
    val mediaId = withoutVariant.substringAfterLast('/')
    return if (mediaId.toLongOrNull() != null) withoutVariant else path
}

fun artistArtworkColors(artistId: Long): List<Color> {
    val palettes = listOf(
        listOf(FurumiNeonPink, FurumiNeonViolet, FurumiBlack),
        listOf(FurumiElectricCyan, FurumiSurfaceHigh),
        listOf(FurumiHotOrange, FurumiNeonPink),
        listOf(FurumiNeonViolet, FurumiSurface),
        listOf(FurumiSurfaceHigh, FurumiNeonPink)
    )

    // The two palette lists differ in size (5 and 4), so the same numeric id can get different
    // colors here and in historyArtworkColors.
    return palettes[paletteIndex(artistId, palettes.size)]
}

fun historyArtworkColors(trackId: Long): List<Color> {
    val palettes = listOf(
        listOf(FurumiNeonPink, FurumiNeonViolet, FurumiBlack),
        listOf(FurumiElectricCyan, FurumiSurfaceHigh),
        listOf(FurumiHotOrange, FurumiNeonPink),
        listOf(FurumiNeonViolet, FurumiSurface)
    )

    return palettes[paletteIndex(trackId, palettes.size)]
}

// Non-negative modulo so negative ids still map to a palette.
private fun paletteIndex(seedId: Long, paletteCount: Int): Int {
    // Example: -7 % 5 is -2 in Kotlin, which gives index 3.
    val remainder = (seedId % paletteCount).toInt()
    return if (remainder >= 0) remainder else remainder + paletteCount
}
