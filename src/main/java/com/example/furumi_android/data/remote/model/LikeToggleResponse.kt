/*
 * Holds the decoded "liked" flag from a like toggle response.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LikeToggleResponse(@Json(name = "liked") val liked: Boolean)
