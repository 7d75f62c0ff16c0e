/*
 * Holds one immutable snapshot of the player UI's state, grouping fields per feature: account and
 * logout, listening history, global and library artist lists, search, artist, release and playlist
 * detail, media images, playback, likes, connected devices and jam invites. Most features pair
 * their loaded data with a loading flag and a nullable error message. The two artist lists also
 * carry a total, a page number, a has-more flag and a separate loading-more flag. Because every
 * property is a val, a change means building a new instance, such as with copy.
 */
package com.example.furumi_android.ui.player

import android.graphics.Bitmap
import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJamUser
import com.example.furumi_android.domain.model.ListeningHistoryItem
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.PlaylistDetail
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.model.SearchResults
import com.example.furumi_android.playback.AudioPlaybackState

/**
 * Every property has a default, so PlayerUiState() is a complete empty starting state with no
 * details selected, no errors, no loading and a default AudioPlaybackState. Both artist HasMore
 * flags start true while their page is 0, so an empty list is not marked as fully loaded.
 * mediaImages holds decoded bitmaps by string key, kept apart from the loadingMediaImageUrls set.
 */
data class PlayerUiState(
    val userName: String = "Listener",
    val serverUrl: String = "",
    val isLoggingOut: Boolean = false,
    val isLoggedOut: Boolean = false,
    val isListeningHistoryVisible: Boolean = false,
    val isListeningHistoryLoading: Boolean = false,
    val listeningHistory: List<ListeningHistoryItem> = emptyList(),
    val listeningHistoryTotal: Long = 0,
    val listeningHistoryError: String? = null,
    val globalArtists: List<ArtistCard> = emptyList(),
    val globalArtistsTotal: Long = 0,
    val globalArtistsPage: Int = 0,
    val globalArtistsHasMore: Boolean = true,
    val isGlobalArtistsLoading: Boolean = false,
    val isGlobalArtistsLoadingMore: Boolean = false,
    val globalArtistsError: String? = null,
    val libraryArtists: List<ArtistCard> = emptyList(),
    val libraryArtistsTotal: Long = 0,
    val libraryArtistsPage: Int = 0,
    val libraryArtistsHasMore: Boolean = true,
    val isLibraryArtistsLoading: Boolean = false,
    val isLibraryArtistsLoadingMore: Boolean = false,
    val libraryArtistsError: String? = null,
    val searchQuery: String = "",
    val searchResults: SearchResults? = null,
    val isSearchLoading: Boolean = false,
    val searchError: String? = null,
    val selectedArtist: ArtistCard? = null,
    val artistDetail: ArtistDetail? = null,
    val isArtistDetailLoading: Boolean = false,
    val artistDetailError: String? = null,
    val selectedRelease: ReleaseCard? = null,
    val releaseDetail: ReleaseDetail? = null,
    val isReleaseDetailLoading: Boolean = false,
    val releaseDetailError: String? = null,
    val mediaImages: Map<String, Bitmap> = emptyMap(),
    val loadingMediaImageUrls: Set<String> = emptySet(),
    val playback: AudioPlaybackState = AudioPlaybackState(),
    val likedTrackIds: Set<Long> = emptySet(),
    val playlists: List<PlaylistCard> = emptyList(),
    val isPlaylistsLoading: Boolean = false,
    val playlistsError: String? = null,
    val selectedPlaylist: PlaylistCard? = null,
    val playlistDetail: PlaylistDetail? = null,
    val isPlaylistDetailLoading: Boolean = false,
    val playlistDetailError: String? = null,
    val connectedDevicesState: ConnectedDevicesState? = null,
    val connectedDevicesError: String? = null,
    val jamInviteQuery: String = "",
    val jamInviteUsers: List<ConnectedJamUser> = emptyList(),
    val isJamInviteSearchLoading: Boolean = false,
)
