/*
 * Pairs a required command name with an optional id and a payload that defaults to an empty one.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ConnectedCommandResponse(
    @Json(name = "id")
    val id: String? = null,
    @Json(name = "command")
    val command: String,
    @Json(name = "payload")
    val payload: ConnectedCommandPayloadResponse = ConnectedCommandPayloadResponse()
)
