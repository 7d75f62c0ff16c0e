package com.example.furumi_android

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
