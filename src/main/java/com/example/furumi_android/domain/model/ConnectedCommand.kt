/*
 * Pairs a command name and an optional id with its payload.
 */
package com.example.furumi_android.domain.model

data class ConnectedCommand(
    val id: String?,
    val command: String,
    val payload: ConnectedCommandPayload,
)
