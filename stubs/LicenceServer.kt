/*
 * STAND-IN for the SDK's licence server (login, checkVersion, getSpeakerList, setSpeaker, ping),
 * which can't be had here. As a licence server's stand-in it always refuses: every request gets
 * HTTP 403. It serves HTTPS on localhost with a certificate that HttpsURLConnection is made to
 * trust, and points AuthUtil at itself through the system property dubbing.host.
 */
package com.torrino.dubbing.stubs

import java.io.Closeable
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class LicenceServer : Closeable {

    companion object {
        private val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        private val serverSide = HandshakeCertificates.Builder().heldCertificate(localhost).build()
        private val clientSide = HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build()

        /** Serves [server] over HTTPS with the localhost certificate, which HttpsURLConnection then trusts. */
        fun useHttps(server: MockWebServer) {
            server.useHttps(serverSide.sslSocketFactory(), false)
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.sslSocketFactory())
        }
    }

    private val server = MockWebServer()

    /** The requests answered so far. */
    val requestCount get() = server.requestCount

    fun start(): LicenceServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(403)
        }
        useHttps(server)
        server.start()
        System.setProperty("dubbing.host", server.url("/").toString().removeSuffix("/"))
        return this
    }

    override fun close() {
        System.clearProperty("dubbing.host")
        server.shutdown()
    }
}
