/*
 * Request body that pairs an SSO code with a device name for exchange.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class SsoExchangeRequest(
    @Json(name = "code")        val code: String,
    @Json(name = "device_name") val deviceName: String,
)
