/*
 * Decodes one page of play history, with its items alongside the total, page and per_page values
 * from the same JSON body.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class PlayHistoryPageResponse(
    @Json(name = "items") val items: List<PlayHistoryItemResponse>,
    @Json(name = "total") val total: Long,
    @Json(name = "page") val page: Int,
    @Json(name = "per_page") val perPage: Int,
)
