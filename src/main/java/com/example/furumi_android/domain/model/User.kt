/*
 * Holds a user's numeric id, display name and role string.
 */
package com.example.furumi_android.domain.model

data class User(
    val id: Int,
    val name: String,
    val role: String,
)
