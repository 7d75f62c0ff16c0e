package com.example.furumi_android.data.remote

/** The one-time code from a furumi://auth/callback redirect. */
data class SsoCallback(val code: String)
