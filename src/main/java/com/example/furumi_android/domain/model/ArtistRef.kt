/*
 * An artist named on a track; unlike its JSON form, id is required.
 */
package com.example.furumi_android.domain.model

data class ArtistRef(
    val id: Long,
    val name: String,
)
