/*
 * JSON body that sends a named command to a target device or a jam. Either target id may be null,
 * and payload defaults to a default-constructed ConnectedCommandPayloadBody.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class DeviceCommandRequest(
    @Json(name = "target_device_id") val targetDeviceId: String?,
    @Json(name = "jam_id") val jamId: String?,
    @Json(name = "command") val command: String,
    @Json(name = "payload") val payload: ConnectedCommandPayloadBody = ConnectedCommandPayloadBody()
)
