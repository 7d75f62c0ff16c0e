package com.example.furumi_android

import com.example.furumi_android.data.remote.model.ArtistCardResponse
import com.example.furumi_android.data.remote.model.ArtistDetailResponse
import com.example.furumi_android.data.remote.model.ArtistPageResponse
import com.example.furumi_android.data.remote.model.ArtistRefResponse
import com.example.furumi_android.data.remote.model.ReleaseCardResponse
import com.example.furumi_android.data.remote.model.ReleaseDetailResponse
import com.example.furumi_android.data.remote.model.SearchResponse
import com.example.furumi_android.data.remote.model.TrackItemResponse
import com.example.furumi_android.data.remote.model.toDomain
import com.example.furumi_android.domain.model.ArtistRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BrowseRulesTest {
    private val base = "https://music.example/furumi/"

    @Test
    fun mediaUrlsBecomeAbsoluteOnTheServer() {
        val track = TrackItemResponse(
            id = 7, title = "T", durationSeconds = 61.9, coverUrl = "media/covers/1.png", streamUrl = " /media/stream/7.wav ",
        ).toDomain(base)
        assertEquals("https://music.example/furumi/media/covers/1.png", track.coverUrl)
        assertEquals("https://music.example/furumi/media/stream/7.wav", track.streamUrl)
        assertEquals(61, track.durationSeconds)
        val elsewhere = TrackItemResponse(title = "T", coverUrl = "HTTPS://cdn.example/c.png", streamUrl = " ").toDomain(base)
        assertEquals("HTTPS://cdn.example/c.png", elsewhere.coverUrl)
        assertEquals("", elsewhere.streamUrl)
        assertEquals(0L, elsewhere.id)
    }

    @Test
    fun detailsReadNestedOrFlatBodies() {
        val tracks = listOf(TrackItemResponse(id = 1, title = "A"), TrackItemResponse(id = 2, title = "B"))
        val nested = ReleaseDetailResponse(release = ReleaseCardResponse(5, "Nested", trackCount = 9), title = "Ignored", tracks = tracks)
        assertEquals("Nested" to 9, nested.toDomain(base).release.let { it.title to it.trackCount })
        val flat = ReleaseDetailResponse(id = 6, title = "Flat", coverUrl = "/c.png", tracks = tracks).toDomain(base).release
        assertEquals(listOf<Any>(6L, 2), listOf(flat.id, flat.trackCount))
        assertEquals("https://music.example/furumi/c.png", flat.coverUrl)

        val artist = ArtistDetailResponse(
            id = 3, name = "Flat artist", releases = listOf(ReleaseCardResponse(5, "R")), topTracks = tracks, featuredTracks = tracks.take(1),
        ).toDomain(base).artist
        assertEquals(listOf(1, 3), listOf(artist.releaseCount, artist.trackCount))
        assertEquals("Unknown artist", ArtistDetailResponse().toDomain(base).artist.name)
    }

    @Test
    fun searchDerivesTheTracksArtistsOnce() {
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
        assertNull(results.trackArtists.first().imageUrl)
        // Display names fall back to the featured artists; the navigable refs keep the split.
        assertEquals(listOf("Guest"), results.tracks[2].artists)
        assertEquals(listOf(ArtistRef(4, "Guest")), results.tracks[2].featuredArtistRefs)
        assertEquals(emptyList<ArtistRef>(), results.tracks[2].artistRefs)
    }

    @Test
    fun artistPagesKeepTheServersPagingFlags() {
        val page = ArtistPageResponse(listOf(ArtistCardResponse(1, "A")), total = 61, page = 2, perPage = 60, hasMore = false).toDomain(base)
        assertEquals(listOf<Any>(61L, 2, 60, false), listOf(page.total, page.page, page.perPage, page.hasMore))
    }
}
