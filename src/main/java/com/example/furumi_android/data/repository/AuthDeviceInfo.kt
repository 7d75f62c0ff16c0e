/*
 * Builds the sign-in device name once from the manufacturer and model, trimming stray spaces and
 * falling back when both are blank.
 */
package com.example.furumi_android.data.repository

import android.os.Build
import javax.inject.Inject

/** The name this device signs in under, e.g. "Google Pixel 8". */
class AuthDeviceInfo @Inject constructor() {
    val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android device" }
}
