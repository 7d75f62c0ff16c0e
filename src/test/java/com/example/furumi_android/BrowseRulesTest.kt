package com.example.furumi_android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.furumi_android.data.remote.model.ArtistCardResponse
import com.example.furumi_android.data.remote.model.ArtistDetailResponse
import com.example.furumi_android.data.remote.model.ArtistPageResponse
import com.example.furumi_android.data.remote.model.ArtistRefResponse
import com.example.furumi_android.data.remote.model.ReleaseCardResponse
import com.example.furumi_android.data.remote.model.ReleaseDetailResponse
import com.example.furumi_android.data.remote.model.SearchResponse
import com.example.furumi_android.data.remote.model.TrackItemResponse
import com.example.furumi_android.data.remote.model.toDomain
import com.example.furumi_android.data.repository.MediaImageLoader
import com.example.furumi_android.di.StorageModule
import com.example.furumi_android.domain.model.ArtistCard
import com.example.furumi_android.domain.model.ArtistDetail
import com.example.furumi_android.domain.model.ArtistRef
import com.example.furumi_android.domain.model.PlaylistCard
import com.example.furumi_android.domain.model.PlaylistDetail
import com.example.furumi_android.domain.model.ReleaseCard
import com.example.furumi_android.domain.model.ReleaseDetail
import com.example.furumi_android.domain.repository.PlayerRepository
import com.example.furumi_android.playback.PlaybackController
import com.example.furumi_android.ui.player.PlayerViewModel
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class BrowseRulesTest {
    /**
     * The base ends in a slash, so relative paths with or without a leading slash are joined
     * beneath /furumi/.
     */
    private val base = "https://music.example/furumi/"

    @Test
    fun mediaUrlsBecomeAbsoluteOnTheServer() {
        val track = TrackItemResponse(
            id = 7, title = "T", durationSeconds = 61.9, coverUrl = "media/covers/1.png", streamUrl = " /media/stream/7.wav ",
        ).toDomain(base)
        assertEquals("https://music.example/furumi/media/covers/1.png", track.coverUrl)
        assertEquals("https://music.example/furumi/media/stream/7.wav", track.streamUrl)
        assertEquals(61, track.durationSeconds)
        // An absolute URL is kept as it stands, even with an uppercase scheme. A blank stream URL
        // becomes empty, and a missing id becomes 0.
        val elsewhere = TrackItemResponse(title = "T", coverUrl = "HTTPS://cdn.example/c.png", streamUrl = " ").toDomain(base)
        assertEquals("HTTPS://cdn.example/c.png", elsewhere.coverUrl)
        assertEquals("", elsewhere.streamUrl)
        assertEquals(0L, elsewhere.id)
    }

    @Test
    fun detailsReadNestedOrFlatBodies() {
        val tracks = listOf(TrackItemResponse(id = 1, title = "A"), TrackItemResponse(id = 2, title = "B"))
        // A nested release object wins over the flat fields: its title and its trackCount of 9 are
        // used, not "Ignored" or the two tracks listed.
        val nested = ReleaseDetailResponse(release = ReleaseCardResponse(5, "Nested", trackCount = 9), title = "Ignored", tracks = tracks)
        assertEquals("Nested" to 9, nested.toDomain(base).release.let { it.title to it.trackCount })
        // A flat body takes its trackCount from the tracks list (2), and a relative cover gets the
        // base.
        val flat = ReleaseDetailResponse(id = 6, title = "Flat", coverUrl = "/c.png", tracks = tracks).toDomain(base).release
        assertEquals(listOf<Any>(6L, 2), listOf(flat.id, flat.trackCount))
        assertEquals("https://music.example/furumi/c.png", flat.coverUrl)

        // A flat artist counts one release and three tracks: two top tracks plus one featured
        // track.
        val artist = ArtistDetailResponse(
            id = 3, name = "Flat artist", releases = listOf(ReleaseCardResponse(5, "R")), topTracks = tracks, featuredTracks = tracks.take(1),
        ).toDomain(base).artist
        assertEquals(listOf(1, 3), listOf(artist.releaseCount, artist.trackCount))
        // An empty body still gives an artist, named "Unknown artist".
        assertEquals("Unknown artist", ArtistDetailResponse().toDomain(base).artist.name)
    }

    @Test
    fun searchDerivesTheTracksArtistsOnce() {
        // Track artists are gathered from both artists and featured artists, each only once. "No
        // id" appears on two tracks but yields one entry, whose id is the hashCode of its name.
        // The order follows first appearance: 1, "No id", 4.
        val results = SearchResponse(
            artists = listOf(ArtistCardResponse(1, "Named", imageUrl = "/a.png")),
            tracks = listOf(
                TrackItemResponse(id = 10, title = "x", artists = listOf(ArtistRefResponse(1, "Named"), ArtistRefResponse(null, "No id"))),
                TrackItemResponse(id = 11, title = "y", artists = listOf(ArtistRefResponse(null, "No id"))),
                TrackItemResponse(id = 12, title = "z", featuredArtists = listOf(ArtistRefResponse(4, "Guest"))),
            ),
        ).toDomain(base)
        assertEquals("https://music.example/furumi/a.png", results.artistMatches.single().imageUrl)
        assertEquals(listOf(1L, "No id".hashCode().toLong(), 4L), results.trackArtists.map { it.id })
        // Artist 1 comes from a track, so it has no image, although the artist match with the same
        // id has one.
        assertNull(results.trackArtists.first().imageUrl)
        // Display names fall back to the featured artists; the navigable refs keep the split.
        assertEquals(listOf("Guest"), results.tracks[2].artists)
        assertEquals(listOf(ArtistRef(4, "Guest")), results.tracks[2].featuredArtistRefs)
        assertEquals(emptyList<ArtistRef>(), results.tracks[2].artistRefs)
    }

    @Test
    fun artistPagesKeepTheServersPagingFlags() {
        // The paging fields are kept as the server sent them.
        val page = ArtistPageResponse(listOf(ArtistCardResponse(1, "A")), total = 61, page = 2, perPage = 60, hasMore = false).toDomain(base)
        assertEquals(listOf<Any>(61L, 2, 60, false), listOf(page.total, page.page, page.perPage, page.hasMore))
    }

    @Test
    fun aLateDetailAnswerLeavesWhatIsOpenNowAlone() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<FurumiApplication>()
        // Detail calls are held by LateDetails; every other call goes to the wrapped repository.
        val details = LateDetails(sessionlessPlayerRepository(app, StorageModule.provideMoshi()))
        // Released at the end of the test.
        val controller = PlaybackController(app, OkHttpClient())
        val viewModel = PlayerViewModel(app.component.authRepository(), details, MediaImageLoader(OkHttpClient()), controller)
        // Artist 1 and release 3 answer after artist 2 and release 4 opened; playlist 5 after it closed.
        viewModel.openArtist(artist(1))
        viewModel.openArtist(artist(2))
        viewModel.openRelease(release(3))
        viewModel.openRelease(release(4))
        viewModel.openPlaylist(PlaylistCard(5, "Playlist 5", 0, false))
        viewModel.closePlaylistDetail()
        // Only the stale answers are released. getValue throws if a key is missing, so the view
        // model must already have started these calls. Artist 2 and release 4 never answer, so
        // they stay loading.
        listOf("artist 1", "release 3", "playlist 5").forEach { details.pending.getValue(it).complete(Unit) }
        // Runs the work that the completed deferreds resumed on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val state = viewModel.uiState.value
        // The open artist and release keep their ids with no detail and still loading; the late
        // answers changed nothing.
        assertEquals(listOf<Any?>(2L, null, true), listOf(state.selectedArtist?.id, state.artistDetail, state.isArtistDetailLoading))
        assertEquals(listOf<Any?>(4L, null, true), listOf(state.selectedRelease?.id, state.releaseDetail, state.isReleaseDetailLoading))
        // The closed playlist stays closed although its detail arrived.
        assertEquals(listOf(null, null), listOf(state.selectedPlaylist, state.playlistDetail))
        controller.release()
    }

    private fun artist(id: Long) = ArtistCard(id, "Artist $id", null, 0, 0)
    private fun release(id: Long) = ReleaseCard(id, "Release $id", null, null, null, 0)

    /** The real repository, except that each detail answers once the test lets it. */
    private inner class LateDetails(real: PlayerRepository) : PlayerRepository by real {
        // Keys look like "artist 1". getOrPut lets either the call or the test create the deferred
        // first.
        val pending = mutableMapOf<String, CompletableDeferred<Unit>>()
        // Suspends until the test completes the deferred, then always returns success with the
        // given value.
        private suspend fun <T> later(key: String, value: T): Result<T> =
            pending.getOrPut(key) { CompletableDeferred() }.await().let { Result.success(value) }

        override suspend fun getArtistDetail(artistId: Long) = later("artist $artistId", ArtistDetail(artist(artistId), emptyList(), emptyList(), emptyList()))
        override suspend fun getReleaseDetail(releaseId: Long) = later("release $releaseId", ReleaseDetail(release(releaseId), emptyList(), emptyList()))
        override suspend fun getPlaylistDetail(playlistId: Long) =
            later("playlist $playlistId", PlaylistDetail(PlaylistCard(playlistId, "Playlist $playlistId", 0, false), null, emptyList()))
    }
}
