/*
 * One page of artist summaries. Absent fields default to an empty list, zero totals, page 1 and no
 * further pages.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ArtistPageResponse(
    @Json(name = "items") val items: List<ArtistCardResponse> = emptyList(),
    @Json(name = "total") val total: Long = 0L,
    @Json(name = "page") val page: Int = 1,
    @Json(name = "per_page") val perPage: Int = 0,
    @Json(name = "has_more") val hasMore: Boolean = false,
)
