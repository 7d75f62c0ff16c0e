package com.example.furumi_android.domain.model

/** Lightweight playlist metadata. */
data class PlaylistCard(
    val id: Long,
    val title: String,
    val trackCount: Int,
    val isPublic: Boolean,
    val isOwn: Boolean = false,
    val ownerName: String? = null,
    val isSaved: Boolean = false,
    val kind: String? = null,
)
