package com.example.furumi_android.data.remote

import javax.inject.Inject
import javax.inject.Singleton

/**
 * There is one shared instance, and its value never changes.
 */
@Singleton
class AppClientInfo @Inject constructor() {

    /**
     * Fixed identifier sent as the HTTP User-Agent, without device or system details.
     */
    val userAgent: String = "FurumiAndroid/1.0 Android Mobile"
}
