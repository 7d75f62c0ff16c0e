/*
 * Converts connected-device data between network models and domain models in both directions.
 * Outbound, a ConnectedPlaybackState is flattened into either a state body or a command payload
 * body, with each track turned into a track item response. Inbound, a poll response becomes a
 * ConnectedDevicesState, and a command response becomes a ConnectedCommand. The baseUrl argument
 * is passed down to every track mapping. Command payloads may carry only partial playback fields,
 * so toPlaybackState rebuilds a full state and fills in defaults.
 */
package com.example.furumi_android.data.remote.model

import com.example.furumi_android.domain.model.ConnectedCommand
import com.example.furumi_android.domain.model.ConnectedCommandPayload
import com.example.furumi_android.domain.model.ConnectedDevice
import com.example.furumi_android.domain.model.ConnectedDevicesState
import com.example.furumi_android.domain.model.ConnectedJam
import com.example.furumi_android.domain.model.ConnectedJamMember
import com.example.furumi_android.domain.model.ConnectedJamUser
import com.example.furumi_android.domain.model.ConnectedPlaybackState
import com.example.furumi_android.domain.model.TrackCard

/**
 * Copies the same nine fields that toCommandPayloadBody copies, but into the state body type.
 */
fun ConnectedPlaybackState.toBody() = ConnectedPlaybackStateBody(
    track = track?.toTrackItemResponse(),
    tracks = tracks.map { it.toTrackItemResponse() },
    index = index,
    positionSeconds = positionSeconds,
    durationSeconds = durationSeconds,
    paused = paused,
    shuffle = shuffle,
    repeatMode = repeatMode,
    volume = volume,
)

fun ConnectedPlaybackState.toCommandPayloadBody() = ConnectedCommandPayloadBody(
    track = track?.toTrackItemResponse(),
    tracks = tracks.map { it.toTrackItemResponse() },
    index = index,
    positionSeconds = positionSeconds,
    durationSeconds = durationSeconds,
    paused = paused,
    shuffle = shuffle,
    repeatMode = repeatMode,
    volume = volume,
)

/**
 * baseUrl is needed only for the remote playback state's tracks. A missing playback state stays
 * null.
 */
fun DevicePollResponse.toDomain(baseUrl: String) = ConnectedDevicesState(
    deviceId = deviceId,
    activeDeviceId = activeDeviceId,
    devices = devices.map { it.toDomain() },
    jams = jams.map { it.toDomain() },
    currentJamId = currentJamId,
    remotePlaybackState = playbackState?.toDomain(baseUrl),
)

private fun JamResponse.toDomain() = ConnectedJam(
    id = id,
    name = name,
    hostUserId = hostUserId,
    hostName = hostName,
    isOwner = isOwner,
    isMember = isMember,
    isPending = isPending,
    isActive = isActive,
    memberCount = memberCount,
    hostLastSeenMs = hostLastSeenMs,
    hostDeviceOnline = hostDeviceOnline,
    members = members.map { it.toDomain() },
)

private fun JamMemberResponse.toDomain() = ConnectedJamMember(
    userId = userId,
    name = name,
    isJoined = isJoined,
    isCurrentUser = isCurrentUser,
    lastSeenMs = lastSeenMs,
)

fun JamUserResponse.toDomain() = ConnectedJamUser(
    id = id,
    username = username,
    displayName = displayName,
    email = email,
)

fun ConnectedCommandResponse.toDomain(baseUrl: String) = ConnectedCommand(
    id = id,
    command = command,
    payload = payload.toDomain(baseUrl),
)

private fun ConnectedDeviceResponse.toDomain() = ConnectedDevice(
    id = id,
    name = name,
    kind = kind,
    isCurrent = isCurrent,
    isActive = isActive,
    lastSeenMs = lastSeenMs,
)

/**
 * The tracks list is mapped twice: once inside toPlaybackState and once for the payload's own
 * tracks field.
 */
private fun ConnectedCommandPayloadResponse.toDomain(baseUrl: String): ConnectedCommandPayload {
    val playbackState = toPlaybackState(baseUrl)
    return ConnectedCommandPayload(
        playbackState = playbackState,
        tracks = tracks.map { it.toDomain(baseUrl) },
        index = index,
        time = time,
        volume = volume,
        shuffle = shuffle,
        repeatMode = repeatMode,
        fromIndex = fromIndex,
        toIndex = toIndex,
    )
}

/**
 * Returns null only when the payload has neither a track nor any tracks. Otherwise the missing
 * fields are defaulted.
 */
private fun ConnectedCommandPayloadResponse.toPlaybackState(baseUrl: String): ConnectedPlaybackState? {
    val mappedTracks = tracks.map { it.toDomain(baseUrl) }
    // An explicit track wins. Otherwise the track at index is used, or at 0 when index is null. An
    // out-of-range index gives null here.
    val selectedTrack = track?.toDomain(baseUrl)
        ?: mappedTracks.getOrNull(index ?: 0)

    if (selectedTrack == null && mappedTracks.isEmpty()) return null

    // If no list was sent, the selected track alone becomes a one-item list.
    val selectedTracks = if (mappedTracks.isNotEmpty()) mappedTracks else listOfNotNull(selectedTrack)
    // A sent index is kept as is. Otherwise the selected track is searched for by id, and a miss
    // (-1) becomes 0. For example, tracks [A, B] with track B and no index gives 1.
    val selectedIndex = index ?: selectedTracks.indexOfFirst { it.id == selectedTrack?.id }.coerceAtLeast(0)

    return ConnectedPlaybackState(
        track = selectedTrack,
        tracks = selectedTracks,
        index = selectedIndex,
        positionSeconds = positionSeconds ?: time ?: 0.0,
        durationSeconds = durationSeconds
            ?: (selectedTrack?.durationSeconds ?: 0).toDouble(),
        paused = paused ?: false,
        shuffle = shuffle ?: false,
        repeatMode = repeatMode ?: "off",
        volume = volume ?: 1.0,
    )
}

/**
 * getOrNull means an index outside tracks leaves track null instead of throwing.
 */
private fun ConnectedPlaybackStateBody.toDomain(baseUrl: String): ConnectedPlaybackState {
    val mappedTracks = tracks.map { it.toDomain(baseUrl) }
    return ConnectedPlaybackState(
        track = track?.toDomain(baseUrl) ?: mappedTracks.getOrNull(index),
        tracks = mappedTracks,
        index = index,
        positionSeconds = positionSeconds,
        durationSeconds = durationSeconds,
        paused = paused,
        shuffle = shuffle,
        repeatMode = repeatMode,
        volume = volume,
    )
}

/** The playback snapshot has exactly ConnectedPlaybackState's fields. */
typealias AudioPlaybackStateSnapshot = ConnectedPlaybackState

/**
 * Because the alias names the same type, this rebuilds an equal ConnectedPlaybackState field by
 * field.
 */
fun AudioPlaybackStateSnapshot.toDomain() = ConnectedPlaybackState(
    track = track,
    tracks = tracks,
    index = index,
    positionSeconds = positionSeconds,
    durationSeconds = durationSeconds,
    paused = paused,
    shuffle = shuffle,
    repeatMode = repeatMode,
    volume = volume,
)
