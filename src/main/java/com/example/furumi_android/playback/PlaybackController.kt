package com.example.furumi_android.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.example.furumi_android.domain.model.TrackCard

internal fun TrackCard.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(streamUrl)
        .setMediaMetadata(toMediaMetadata())
        .build()

private fun TrackCard.toMediaMetadata(): MediaMetadata =
    MediaMetadata.Builder()
        .setTitle(title)
        .setDisplayTitle(title)
        .setArtist(artists.joinToString(", ").ifBlank { releaseTitle.orEmpty() }.ifBlank { "Unknown artist" })
        .setSubtitle(artists.joinToString(", ").ifBlank { releaseTitle.orEmpty() }.ifBlank { "Unknown artist" })
        .setAlbumTitle(releaseTitle)
        .setArtworkUri(coverUrl?.let(Uri::parse))
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .build()

/**
 * Any other value, including REPEAT_MODE_OFF, maps to "off".
 */
internal fun Int.toFurumiRepeatMode(): String =
    when (this) {
        Player.REPEAT_MODE_ONE -> "one"
        Player.REPEAT_MODE_ALL -> "all"
        else -> "off"
    }

/**
 * Matching ignores case, so "ALL" gives REPEAT_MODE_ALL. Unknown strings such as "shuffle" give
 * REPEAT_MODE_OFF.
 */
internal fun String.toPlayerRepeatMode(): Int =
    when (lowercase()) {
        "one" -> Player.REPEAT_MODE_ONE
        "all" -> Player.REPEAT_MODE_ALL
        else -> Player.REPEAT_MODE_OFF
    }
