/*
 * App-side artist summary: the image URL may be null, and the counts are always present.
 */
package com.example.furumi_android.domain.model

data class ArtistCard(
    val id: Long,
    val name: String,
    val imageUrl: String?,
    val releaseCount: Int,
    val trackCount: Int,
)
