/*
 * Reply to a playlist share, holding a token and a URL that are both required.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class SharePlaylistResponse(
    @Json(name = "token") val token: String,
    @Json(name = "url")   val url: String,
)
