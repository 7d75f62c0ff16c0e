/*
 * Builds the app-wide dependency component once at process start and exposes it, read-only, to the
 * activity.
 */
package com.example.furumi_android

import android.app.Application
import com.example.furumi_android.di.FurumiComponent

class FurumiApplication : Application() {
    lateinit var component: FurumiComponent
        private set

    override fun onCreate() {
        super.onCreate()
        component = FurumiComponent(this)
    }
}
