/*
 * Decodes the logout response's "revoked" flag into a Boolean.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class LogoutResponse(@Json(name = "revoked") val revoked: Boolean)
