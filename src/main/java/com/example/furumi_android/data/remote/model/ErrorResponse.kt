/*
 * Error body with one optional error string, null when absent.
 */
package com.example.furumi_android.data.remote.model

import com.squareup.moshi.Json

data class ErrorResponse(@Json(name = "error") val error: String? = null)
