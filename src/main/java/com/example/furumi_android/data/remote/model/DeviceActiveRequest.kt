/*
 * JSON body that pairs a device id with a current device id; both are required.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class DeviceActiveRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "current_device_id") val currentDeviceId: String
)
