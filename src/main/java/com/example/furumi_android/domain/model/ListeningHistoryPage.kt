package com.example.furumi_android.domain.model

/**
 * One page of listening history.
 * [total] is the row count across all pages.
 */
data class ListeningHistoryPage(
    val items: List<ListeningHistoryItem>,
    val total: Long,
    val page: Int,
    val perPage: Int,
)
