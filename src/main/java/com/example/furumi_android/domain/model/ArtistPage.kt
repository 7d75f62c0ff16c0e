/*
 * One page of artist summaries with its total, page number, page size and more flag.
 */
package com.example.furumi_android.domain.model

data class ArtistPage(
    val items: List<ArtistCard>,
    val total: Long,
    val page: Int,
    val perPage: Int,
    val hasMore: Boolean,
)
