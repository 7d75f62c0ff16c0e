/*
 * JSON body that a device sends on each poll: its id and user agent, plus its current jam id and
 * playback state, either of which may be null.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class DevicePollRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "user_agent") val userAgent: String,
    @Json(name = "current_jam_id") val currentJamId: String?,
    @Json(name = "playback_state") val playbackState: ConnectedPlaybackStateBody?
)
