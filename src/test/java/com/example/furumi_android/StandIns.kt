package com.example.furumi_android

import android.content.Context
import com.example.furumi_android.data.local.ConnectedDeviceStorage
import com.example.furumi_android.data.remote.AppClientInfo
import com.example.furumi_android.data.remote.AuthApiErrorParser
import com.example.furumi_android.data.remote.PlayerEndpoints
import com.example.furumi_android.data.repository.PlayerRepositoryImpl
import com.example.furumi_android.di.NetworkModule
import com.example.furumi_android.di.StorageModule
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreStandIn
import stubs.FurumiServerStandIn

/**
 * Installs the keystore stand-in and runs the server stand-in around a test. Give it a lower rule
 * order than the activity rule, so both are in place before the app builds its component.
 */
class StandIns(dataFile: String? = null) : ExternalResource() {
    val server = FurumiServerStandIn(dataFile = dataFile)
    lateinit var baseUrl: String
        private set

    override fun before() {
        AndroidKeyStoreStandIn.install()
        baseUrl = server.start()
    }

    override fun after() {
        server.stop()
    }
}

/** The real player repository without a stored session: every call fails at once without a request. */
fun sessionlessPlayerRepository(app: Context, moshi: Moshi) = PlayerRepositoryImpl(NetworkModule.providePlayerApi(OkHttpClient(), moshi),
    StorageModule.provideAuthSessionStorage(app, moshi), ConnectedDeviceStorage(app), AppClientInfo(), PlayerEndpoints(), AuthApiErrorParser(moshi))
