/*
 * Snapshot of this device's id, the known devices and jams, the selected jam, and the remote
 * playback state.
 */
package com.example.furumi_android.domain.model

data class ConnectedDevicesState(
    val deviceId: String,
    val activeDeviceId: String?,
    val devices: List<ConnectedDevice>,
    val jams: List<ConnectedJam>,
    val currentJamId: String?,
    val remotePlaybackState: ConnectedPlaybackState?,
) {
    /**
     * A null activeDeviceId yields false, because deviceId is non-null.
     */
    val isCurrentDeviceActive: Boolean
        get() = activeDeviceId == deviceId
}
