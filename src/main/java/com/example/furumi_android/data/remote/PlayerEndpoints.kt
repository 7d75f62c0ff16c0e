/*
 * Turns a server base URL into full endpoint URLs for the player calls by plain string
 * concatenation of the base, a fixed path from the companion object, and for some calls a numeric
 * id or extra sub-path. The class holds no state, so one injected instance can serve any number of
 * base URLs. Each result is meant to be passed as the @Url argument of the matching PlayerApi
 * method.
 */
package com.example.furumi_android.data.remote

import javax.inject.Inject

/**
 * URL builders for the player data layer (library + playlists + devices + jam).
 * Paths are appended to the base URL passed to each call.
 */
class PlayerEndpoints @Inject constructor() {

    // --- search + library ---

    fun artists(baseUrl: String): String = "$baseUrl$ARTISTS_PATH"

    fun artistDetail(baseUrl: String, artistId: Long): String =
        "$baseUrl$ARTISTS_PATH/$artistId"

    fun releaseDetail(baseUrl: String, releaseId: Long): String =
        "$baseUrl$RELEASES_PATH/$releaseId"

    fun search(baseUrl: String): String = "$baseUrl$SEARCH_PATH"

    // --- history + likes ---

    fun history(baseUrl: String): String = "$baseUrl$HISTORY_PATH"

    /**
     * The track id rides in the path, so the matching POST needs no body: track 7 gives
     * '<base>/api/player/likes/toggle/7'.
     */
    fun likesToggle(baseUrl: String, trackId: Long): String =
        "$baseUrl$LIKES_TOGGLE_PATH/$trackId"

    fun likes(baseUrl: String): String = "$baseUrl$LIKES_PATH"

    /**
     * Builds exactly the same URL as history; the two are told apart only by HTTP method on the
     * PlayerApi side (GET to read, POST to record).
     */
    fun recordHistory(baseUrl: String): String = "$baseUrl$HISTORY_PATH"

    // --- playlists ---

    fun playlists(baseUrl: String): String = "$baseUrl$PLAYLISTS_PATH"

    fun playlistDetail(baseUrl: String, playlistId: Long): String =
        "$baseUrl$PLAYLISTS_PATH/$playlistId"

    /**
     * Nested under the playlist's own detail URL: playlist 5 gives
     * '<base>/api/player/playlists/5/tracks'.
     */
    fun addPlaylistTracks(baseUrl: String, playlistId: Long): String =
        "$baseUrl$PLAYLISTS_PATH/$playlistId/tracks"

    fun sharePlaylist(baseUrl: String): String = "$baseUrl$SHARE_PLAYLIST_PATH"

    fun shareTrack(baseUrl: String, trackId: Long): String =
        "${baseUrl.trimEnd('/')}$SHARE_TRACK_PATH/$trackId"

    // --- devices ---

    fun devicesPoll(baseUrl: String): String = "$baseUrl$DEVICES_POLL_PATH"

    fun devicesActive(baseUrl: String): String = "$baseUrl$DEVICES_ACTIVE_PATH"

    fun devicesCommand(baseUrl: String): String = "$baseUrl$DEVICES_COMMAND_PATH"

    // --- jam ---

    fun jams(baseUrl: String): String = "$baseUrl$JAMS_PATH"

    /**
     * Join, leave, users and invite are fixed sub-paths with no jam id in the URL; PlayerApi
     * carries the target in the request body or query instead.
     */
    fun jamsJoin(baseUrl: String): String = "$baseUrl$JAMS_JOIN_PATH"

    fun jamsLeave(baseUrl: String): String = "$baseUrl$JAMS_LEAVE_PATH"

    fun jamsUsers(baseUrl: String): String = "$baseUrl$JAMS_USERS_PATH"

    fun jamsInvite(baseUrl: String): String = "$baseUrl$JAMS_INVITE_PATH"

    /**
     * Every path starts with '/', so the base is joined without a separator of its own. All of
     * them except SHARE_TRACK_PATH live under '/api/player'.
     */
    companion object {
        private const val ARTISTS_PATH = "/api/player/artists"
        private const val RELEASES_PATH = "/api/player/releases"
        private const val SEARCH_PATH = "/api/player/search"

        private const val HISTORY_PATH = "/api/player/history"
        private const val LIKES_PATH = "/api/player/likes"

        private const val PLAYLISTS_PATH = "/api/player/playlists"
        private const val SHARE_PLAYLIST_PATH = "/api/player/share-playlist"
        private const val SHARE_TRACK_PATH = "/share/track"

        private const val DEVICES_POLL_PATH = "/api/player/devices/poll"
        private const val DEVICES_ACTIVE_PATH = "/api/player/devices/active"
        private const val DEVICES_COMMAND_PATH = "/api/player/devices/command"

        private const val JAMS_PATH = "/api/player/jams"
        private const val JAMS_JOIN_PATH = "/api/player/jams/join"
        private const val JAMS_LEAVE_PATH = "/api/player/jams/leave"
        private const val JAMS_USERS_PATH = "/api/player/jams/users"
        private const val JAMS_INVITE_PATH = "/api/player/jams/invite"

        private const val LIKES_TOGGLE_PATH = "/api/player/likes/toggle"
    }
}
