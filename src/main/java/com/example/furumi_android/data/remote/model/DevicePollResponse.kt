/*
 * Decodes the reply to a device poll. It holds the known devices and jams, the active device, the
 * current jam, pending commands and a playback snapshot.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

/**
 * Only deviceId lacks a default. The lists default to empty, and the active device, jam id and
 * playback state default to null, in the same shape that DevicePollRequest sends.
 */
data class DevicePollResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "active_device_id") val activeDeviceId: String? = null,
    @Json(name = "devices") val devices: List<ConnectedDeviceResponse> = emptyList(),
    @Json(name = "jams") val jams: List<JamResponse> = emptyList(),
    @Json(name = "current_jam_id") val currentJamId: String? = null,
    @Json(name = "commands") val commands: List<ConnectedCommandResponse> = emptyList(),
    @Json(name = "playback_state") val playbackState: ConnectedPlaybackStateBody? = null
)
