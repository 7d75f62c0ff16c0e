/*
 * Keeps a stable per-install device identifier in private, unencrypted SharedPreferences and
 * generates one on first use.
 */
package com.example.furumi_android.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ConnectedDeviceStorage @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A stored value that fails the pattern, such as an empty string, one longer than 128
        // characters or one with other characters, is replaced rather than returned.
        if (existing != null && DEVICE_ID_REGEX.matches(existing)) {
            return existing
        }

        // A UUID without dashes gives 32 hex digits, so the ID is 40 characters long and always
        // passes DEVICE_ID_REGEX.
        val deviceId = "android_${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }

    private companion object {
        const val PREFS_NAME = "connected_device"
        const val KEY_DEVICE_ID = "device_id"
        val DEVICE_ID_REGEX = Regex("^[a-zA-Z0-9_-]{1,128}$")
    }
}
