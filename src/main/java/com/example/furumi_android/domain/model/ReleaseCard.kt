package com.example.furumi_android.domain.model

/** UI-friendly value objects.
 *  Flat, no nullable navigation chains. */

data class ReleaseCard(
    val id: Long,
    val title: String,
    val releaseType: String?,
    val year: Int?,
    val coverUrl: String?,
    val trackCount: Int,
)
