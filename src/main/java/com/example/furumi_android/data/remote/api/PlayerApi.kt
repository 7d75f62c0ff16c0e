/*
 * Declares the Retrofit calls for library browsing, search, play history, likes, playlists, jam
 * sessions and device control. Every method takes an absolute @Url, which Retrofit uses in place
 * of its configured base URL, so the target server is chosen per call. GET methods add their other
 * arguments as query parameters, and POST methods with a @Body send it as JSON. All methods
 * suspend and return Response<T>, so a non-2xx status comes back as an unsuccessful Response for
 * the caller to check rather than as an exception.
 */
package com.example.furumi_android.data.remote.api

import com.example.furumi_android.data.remote.model.AddPlaylistTracksRequest
import com.example.furumi_android.data.remote.model.ArtistDetailResponse
import com.example.furumi_android.data.remote.model.ArtistPageResponse
import com.example.furumi_android.data.remote.model.DeviceActiveRequest
import com.example.furumi_android.data.remote.model.DeviceCommandRequest
import com.example.furumi_android.data.remote.model.DevicePollRequest
import com.example.furumi_android.data.remote.model.DevicePollResponse
import com.example.furumi_android.data.remote.model.JamCreateRequest
import com.example.furumi_android.data.remote.model.JamInviteRequest
import com.example.furumi_android.data.remote.model.JamJoinRequest
import com.example.furumi_android.data.remote.model.JamUserResponse
import com.example.furumi_android.data.remote.model.LikeToggleResponse
import com.example.furumi_android.data.remote.model.LikedTrackIdsResponse
import com.example.furumi_android.data.remote.model.PlayHistoryPageResponse
import com.example.furumi_android.data.remote.model.PlaylistCardResponse
import com.example.furumi_android.data.remote.model.PlaylistDetailResponse
import com.example.furumi_android.data.remote.model.RecordHistoryRequest
import com.example.furumi_android.data.remote.model.ReleaseDetailResponse
import com.example.furumi_android.data.remote.model.SearchResponse
import com.example.furumi_android.data.remote.model.SharePlaylistRequest
import com.example.furumi_android.data.remote.model.SharePlaylistResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Player data layer API. Each method takes a FULL URL (built by
 * [com.example.furumi_android.data.remote.PlayerEndpoints]).
 */
interface PlayerApi {

    // --- artists + releases (search + library) ---

    @GET
    @Headers("Accept: application/json")
    suspend fun artists(
        @Url url: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("mine") mine: Boolean
    ): Response<ArtistPageResponse>

    /**
     * Takes no id argument because the id is already a path segment of the URL built by
     * PlayerEndpoints.artistDetail.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun artistDetail(@Url url: String): Response<ArtistDetailResponse>

    /**
     * Same pattern as artistDetail: the release id is already in the URL from
     * PlayerEndpoints.releaseDetail.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun releaseDetail(@Url url: String): Response<ReleaseDetailResponse>

    /**
     * The query text is URL-encoded by Retrofit and appended together with limit, e.g. search(url,
     * "abc", 10) requests url?q=abc&limit=10.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun search(
        @Url url: String,
        @Query("q") query: String,
        @Query("limit") limit: Int
    ): Response<SearchResponse>

    // --- history + likes ---

    @GET
    @Headers("Accept: application/json")
    suspend fun history(
        @Url url: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<PlayHistoryPageResponse>

    /**
     * Posts to the same URL that history reads with GET. Response<Unit> means no reply body is
     * mapped to a model, so success is judged from the status alone.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun recordHistory(
        @Url url: String,
        @Body body: RecordHistoryRequest
    ): Response<Unit>

    /**
     * Takes no paging arguments, unlike history: the whole liked set is read in one call.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun likes(@Url url: String): Response<LikedTrackIdsResponse>

    /**
     * Sends no body; the track id is already in the URL from PlayerEndpoints.likesToggle, and the
     * reply is read as LikeToggleResponse.
     */
    @Headers("Accept: application/json")
    @POST
    suspend fun toggleLike(@Url url: String): Response<LikeToggleResponse>

    // --- playlists ---

    @GET
    @Headers("Accept: application/json")
    suspend fun playlists(@Url url: String): Response<List<PlaylistCardResponse>>

    /**
     * The playlist id is already in the URL from PlayerEndpoints.playlistDetail.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun playlistDetail(@Url url: String): Response<PlaylistDetailResponse>

    /**
     * The playlist is named by the URL path and the tracks by the body; the reply carries no
     * model, so only the status reports the outcome.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun addTracksToPlaylist(
        @Url url: String,
        @Body body: AddPlaylistTracksRequest
    ): Response<Unit>

    /**
     * Unlike addTracksToPlaylist, the share URL holds no playlist id, so whatever identifies the
     * playlist must travel in SharePlaylistRequest.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun sharePlaylist(
        @Url url: String,
        @Body body: SharePlaylistRequest
    ): Response<SharePlaylistResponse>

    // --- Jam Sessions ---

    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun createJam(
        @Url url: String,
        @Body body: JamCreateRequest
    ): Response<DevicePollResponse>

    /**
     * Uses the same JamJoinRequest body as leaveJam; the two differ only in URL. Like every jam
     * and device call except searchJamUsers and sendDeviceCommand, it answers with
     * DevicePollResponse, the same type pollDevice returns.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun joinJam(
        @Url url: String,
        @Body body: JamJoinRequest
    ): Response<DevicePollResponse>

    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun leaveJam(
        @Url url: String,
        @Body body: JamJoinRequest
    ): Response<DevicePollResponse>

    /**
     * A GET returning a bare list rather than a page wrapper; q and limit are sent as query
     * parameters, the same way search sends them.
     */
    @GET
    @Headers("Accept: application/json")
    suspend fun searchJamUsers(
        @Url url: String,
        @Query("q") query: String,
        @Query("limit") limit: Int
    ): Response<List<JamUserResponse>>

    /**
     * Answers with DevicePollResponse, like the other jam calls that send a body.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun inviteToJam(
        @Url url: String,
        @Body body: JamInviteRequest
    ): Response<DevicePollResponse>

    // --- devices ---

    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun pollDevice(
        @Url url: String,
        @Body body: DevicePollRequest
    ): Response<DevicePollResponse>

    /**
     * Returns DevicePollResponse, so the reply has the same type as a regular poll.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun setActiveDevice(
        @Url url: String,
        @Body body: DeviceActiveRequest
    ): Response<DevicePollResponse>

    /**
     * Response<Unit>: unlike the other device calls, no reply model is read, so the caller learns
     * only whether the status was successful.
     */
    @Headers("Accept: application/json", "Content-Type: application/json")
    @POST
    suspend fun sendDeviceCommand(
        @Url url: String,
        @Body body: DeviceCommandRequest
    ): Response<Unit>
}
