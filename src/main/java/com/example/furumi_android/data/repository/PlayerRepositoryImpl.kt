/*
 * Implements the player repository by turning each domain request into a call against the server
 * whose base URL is kept in the auth session, and mapping the reply into domain models. Every
 * method except shareTrack reads the base URL and asks the endpoint builder for the full URL. It
 * then calls the API, turns a non-successful status into an AuthException carrying the error
 * parser's message, and, where data is returned, rejects an empty body. Failures come back as
 * Result.failure rather than being thrown, but coroutine cancellation is rethrown. The device and
 * jam calls also send the id returned by getOrCreateDeviceId on device storage.
 */
package com.example.furumi_android.data.repository

import com.example.furumi_android.data.local.AuthSessionStorage
import com.example.furumi_android.data.local.ConnectedDeviceStorage
import com.example.furumi_android.data.remote.AppClientInfo
import com.example.furumi_android.data.remote.AuthApiErrorParser
import com.example.furumi_android.data.remote.PlayerEndpoints
import com.example.furumi_android.data.remote.api.PlayerApi
import com.example.furumi_android.data.remote.model.AddPlaylistTracksRequest
import com.example.furumi_android.data.remote.model.ConnectedCommandPayloadBody
import com.example.furumi_android.data.remote.model.DeviceActiveRequest
import com.example.furumi_android.data.remote.model.DeviceCommandRequest
import com.example.furumi_android.data.remote.model.DevicePollRequest
import com.example.furumi_android.data.remote.model.JamCreateRequest
import com.example.furumi_android.data.remote.model.JamInviteRequest
import com.example.furumi_android.data.remote.model.JamJoinRequest
import com.example.furumi_android.data.remote.model.RecordHistoryRequest
import com.example.furumi_android.data.remote.model.toBody
import com.example.furumi_android.data.remote.model.toCommandPayloadBody
import com.example.furumi_android.data.remote.model.toDomain
import com.example.furumi_android.data.remote.model.toTrackItemResponse
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ArtistPage
import com.example.furumi_android.domain.model.AuthException
import com.example.furumi_android.domain.model.ConnectedCommand
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJamUser
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.ListeningHistoryPage
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.PlaylistDetail
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.model.SearchResults
import com.example.furumi_android.domain.model.TrackCard
import com.example.furumi_android.domain.repository.PlayerRepository

import java.util.concurrent.CancellationException

import javax.inject.Inject

/**
 * Holds no mutable state of its own. The base URL is read again on every call, so a server change
 * saved in session storage applies from the next request without recreating this object.
 */
class PlayerRepositoryImpl @Inject constructor(
    private val playerApi: PlayerApi,
    private val sessionStorage: AuthSessionStorage,
    private val connectedDeviceStorage: ConnectedDeviceStorage,
    private val appClientInfo: AppClientInfo,
    private val playerEndpoints: PlayerEndpoints,
    private val errorParser: AuthApiErrorParser,
) : PlayerRepository {

    /**
     * page, limit and mine go to the API unchanged, with no range checks here. The base URL is
     * also handed to the mapper along with the body.
     */
    override suspend fun getArtists(page: Int, limit: Int, mine: Boolean): Result<ArtistPage> = try {
        // A missing base URL throws before any request is made. The generic catch below turns it
        // into a failed Result, so callers never see the exception thrown.
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.artists(baseUrl)
        val response = playerApi.artists(url, page, limit, mine)
        // isSuccessful covers only 2xx statuses. Any other status, such as 401 or 500, becomes an
        // AuthException whose message is whatever errorParser extracts from the response.
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        // A 2xx status with no body, for example 204, is still treated as a failure, because every
        // caller of this method expects a page.
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Artists response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The artist id is placed into the URL path by the endpoint builder rather than sent as a
     * query parameter or body.
     */
    override suspend fun getArtistDetail(artistId: Long): Result<ArtistDetail> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.artistDetail(baseUrl, artistId)
        val response = playerApi.artistDetail(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Artist response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Follows the same steps as getArtistDetail, with a release id and the release mapper.
     */
    override suspend fun getReleaseDetail(releaseId: Long): Result<ReleaseDetail> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.releaseDetail(baseUrl, releaseId)
        val response = playerApi.releaseDetail(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Release response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The query string is passed through as given. An empty or blank query is not rejected here,
     * so the server decides what it returns.
     */
    override suspend fun search(query: String, limit: Int): Result<SearchResults> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.search(baseUrl)
        val response = playerApi.search(url, query, limit)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Search response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Unlike the artist, release and search mappers, the history mapper is called without the base
     * URL.
     */
    override suspend fun getListeningHistory(page: Int, limit: Int): Result<ListeningHistoryPage> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.history(baseUrl)
        val response = playerApi.history(url, page, limit)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain() ?: throw AuthException("Listening history response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the liked state the server reports after toggling, not a value flipped on the
     * client. A null body or a null liked field both give a failure.
     */
    override suspend fun toggleLike(trackId: Long): Result<Boolean> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.likesToggle(baseUrl, trackId)
        val response = playerApi.toggleLike(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.liked ?: throw AuthException("Like toggle response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun getLikedTrackIds(): Result<Set<Long>> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.likes(baseUrl)
        val response = playerApi.likes(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        // A null body or a null trackIds list gives a failure. An empty list gives an empty set,
        // and toSet drops duplicates, so a reply of [3, 3, 7] yields {3, 7}.
        Result.success(response.body()?.trackIds?.toSet() ?: throw AuthException("Likes response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * All four values are copied unchanged into the request body, and no relation between
     * startedAt, durationListened and completed is checked here.
     */
    override suspend fun recordListeningHistory(
        trackId: Long,
        startedAt: Long,
        durationListened: Int,
        completed: Boolean,
    ): Result<Unit> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.recordHistory(baseUrl)
        val response = playerApi.recordHistory(
            url = url,
            body = RecordHistoryRequest(
                trackId = trackId,
                startedAt = startedAt,
                durationListened = durationListened,
                completed = completed,
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        // The response body is never read, so any 2xx reply counts as recorded.
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the mapped list of playlist cards. This mapper also gets no base URL.
     */
    override suspend fun getPlaylists(): Result<List<PlaylistCard>> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.playlists(baseUrl)
        val response = playerApi.playlists(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain() ?: throw AuthException("Playlists response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * The playlist id goes into the URL, and the base URL is passed to the detail mapper.
     */
    override suspend fun getPlaylistDetail(playlistId: Long): Result<PlaylistDetail> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.playlistDetail(baseUrl, playlistId)
        val response = playerApi.playlistDetail(url)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Playlist response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * trackIds is sent exactly as given, including an empty list or repeated ids, and any limits
     * are left to the server.
     */
    override suspend fun addTracksToPlaylist(playlistId: Long, trackIds: List<Long>): Result<Unit> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.addPlaylistTracks(baseUrl, playlistId)
        // The URL built on the line above already identifies the playlist, so the request body
        // carries only the track ids.
        val response = playerApi.addTracksToPlaylist(url, AddPlaylistTracksRequest(trackIds))
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Makes no network request. The link is built locally by the endpoint builder, so the only
     * failures are a missing base URL or an exception from that builder.
     */
    override suspend fun shareTrack(trackId: Long, title: String): Result<String> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        Result.success(playerEndpoints.shareTrack(baseUrl, trackId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Reports this device and its optional playback state, then returns the device state together
     * with the commands queued for this device. A null playbackState is sent as null rather than
     * as an empty state.
     */
    override suspend fun pollConnectedDevice(
        playbackState: ConnectedPlaybackState?,
        currentJamId: String?,
    ): Result<Pair<ConnectedDevicesState, List<ConnectedCommand>>> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.devicesPoll(baseUrl)
        val response = playerApi.pollDevice(
            url = url,
            body = DevicePollRequest(
                deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
                userAgent = appClientInfo.userAgent,
                currentJamId = currentJamId,
                playbackState = playbackState?.toBody(),
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        // The body is read once here because both halves of the returned pair are built from it.
        val body = response.body() ?: throw AuthException("Device poll response is empty")
        // Each command is mapped with the base URL. An empty commands list gives an empty list,
        // not a failure.
        Result.success(body.toDomain(baseUrl) to body.commands.map { it.toDomain(baseUrl) })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * deviceId is the device to make active, while currentDeviceId is always the device making the
     * request. The two may be equal when a device selects itself.
     */
    override suspend fun setActiveDevice(deviceId: String): Result<ConnectedDevicesState> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.devicesActive(baseUrl)
        val response = playerApi.setActiveDevice(
            url = url,
            body = DeviceActiveRequest(
                deviceId = deviceId,
                currentDeviceId = connectedDeviceStorage.getOrCreateDeviceId(),
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Active device response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * A non-null payload wins, and then tracks, index, time, volume, shuffle, repeatMode,
     * fromIndex and toIndex are all ignored. Otherwise an empty tracks list is sent as null, not
     * as an empty list. Example: payload null, tracks empty, index 2 and time 30.5 give a body
     * with tracks null, index 2, time 30.5 and the other fields null.
     */
    override suspend fun sendConnectedDeviceCommand(
        targetDeviceId: String?,
        jamId: String?,
        command: String,
        payload: ConnectedPlaybackState?,
        tracks: List<TrackCard>,
        index: Int?,
        time: Double?,
        volume: Double?,
        shuffle: Boolean?,
        repeatMode: String?,
        fromIndex: Int?,
        toIndex: Int?,
    ): Result<Unit> = try {
        // The base URL is checked before the payload is built, so a missing server fails without
        // converting any tracks.
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        // Without a playback state, the payload is built from the individual arguments
        val commandPayload = payload?.toCommandPayloadBody()
            ?: ConnectedCommandPayloadBody(
                tracks = tracks.takeIf { it.isNotEmpty() }?.map { it.toTrackItemResponse() },
                index = index,
                volume = volume,
                time = time,
                fromIndex = fromIndex,
                toIndex = toIndex,
                shuffle = shuffle,
                repeatMode = repeatMode,
            )
        val url = playerEndpoints.devicesCommand(baseUrl)
        // targetDeviceId and jamId may both be null and are sent as is. The command string is not
        // checked against any known set here.
        val response = playerApi.sendDeviceCommand(
            url = url,
            body = DeviceCommandRequest(
                targetDeviceId = targetDeviceId,
                jamId = jamId,
                command = command,
                payload = commandPayload,
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        // Success means only that the server accepted the command, since the reply body is
        // ignored.
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Starts a jam owned by this device and returns the connected-device state the server sends
     * back.
     */
    override suspend fun createJam(): Result<ConnectedDevicesState> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.jams(baseUrl)
        val response = playerApi.createJam(
            url = url,
            body = JamCreateRequest(
                deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Jam response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Sends the jam id together with this device's id, and returns the updated connected-device
     * state.
     */
    override suspend fun joinJam(jamId: String): Result<ConnectedDevicesState> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.jamsJoin(baseUrl)
        val response = playerApi.joinJam(
            url = url,
            body = JamJoinRequest(
                jamId = jamId,
                deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Jam response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Uses the same JamJoinRequest body shape as joinJam, with the same jam id and device id. Only
     * the endpoint differs, which tells the server to leave.
     */
    override suspend fun leaveJam(jamId: String): Result<ConnectedDevicesState> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.jamsLeave(baseUrl)
        val response = playerApi.leaveJam(
            url = url,
            body = JamJoinRequest(
                jamId = jamId,
                deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Jam response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * An empty JSON array is a successful empty list. Only a null body is a failure, and each user
     * is mapped without the base URL.
     */
    override suspend fun searchJamUsers(query: String, limit: Int): Result<List<ConnectedJamUser>> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.jamsUsers(baseUrl)
        val response = playerApi.searchJamUsers(url, query, limit)
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.map { it.toDomain() } ?: throw AuthException("Jam users response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * inviteeUserIds is sent unchanged, even if empty. The inviting device's id goes with it, and
     * the result is the jam state after the invite.
     */
    override suspend fun inviteToJam(
        jamId: String,
        inviteeUserIds: List<Long>,
    ): Result<ConnectedDevicesState> = try {
        val baseUrl = sessionStorage.getBaseUrl() ?: throw AuthException("Server URL is missing")
        val url = playerEndpoints.jamsInvite(baseUrl)
        val response = playerApi.inviteToJam(
            url = url,
            body = JamInviteRequest(
                jamId = jamId,
                deviceId = connectedDeviceStorage.getOrCreateDeviceId(),
                inviteeUserIds = inviteeUserIds,
            ),
        )
        if (!response.isSuccessful) throw AuthException(errorParser.messageFrom(response))
        Result.success(response.body()?.toDomain(baseUrl) ?: throw AuthException("Jam response is empty"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
