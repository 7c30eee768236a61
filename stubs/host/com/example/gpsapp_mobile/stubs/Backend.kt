/*
 * Stand-in for the project's backend: a small working replacement over HTTPS on localhost, built on
 * MockWebServer with an okhttp-tls certificate, serving the three endpoints the app calls.
 * POST /api/locations/batch stores each point once per clientEventId and answers how many of the
 * batch it accepted; GET /api/dashboard-settings/<projectId> serves the settings set for that
 * project; POST /api/devices/heartbeat stores the reported health. Any bearer token but the one it
 * is set up with gets 401. stop() and start() take it down and up again on the same port, keeping
 * what it stored. Every request is logged.
 */
package com.example.gpsapp_mobile.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.StandardSocketOptions
import java.security.KeyStore
import javax.net.ServerSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class Backend(var token: String = "backend-token") {
    val points = LinkedHashMap<String, JSONObject>()
    val settings = mutableMapOf<String, JSONObject>()
    val heartbeats = mutableListOf<JSONObject>()
    val log = mutableListOf<String>()
    var port = 0
        private set
    private var server: MockWebServer? = null

    val url: String get() = "https://localhost:$port"

    @Synchronized
    fun start() {
        if (server != null) return
        val previousPort = port
        server = MockWebServer().apply {
            serverSocketFactory = ReusePortServerSocketFactory
            useHttps(serverCertificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start(previousPort)
            this@Backend.port = port
        }
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** Sets the dashboard settings that GET /api/dashboard-settings/[projectId] serves. */
    fun setSettings(projectId: String, uploadIntervalSeconds: Int, startTime: String, endTime: String) {
        synchronized(this) {
            settings[projectId] = JSONObject()
                .put("projectId", projectId)
                .put("mobileUploadIntervalSeconds", uploadIntervalSeconds)
                .put("dataCollectionStartTime", startTime)
                .put("dataCollectionEndTime", endTime)
        }
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path.orEmpty()
        val (code, body) = when {
            request.getHeader("Authorization") != "Bearer $token" -> 401 to JSONObject().put("error", "unauthorized")
            request.method == "POST" && path == "/api/locations/batch" -> {
                val batch = JSONObject(request.body.readUtf8()).getJSONArray("points")
                for (index in 0 until batch.length()) {
                    val point = batch.getJSONObject(index)
                    points.putIfAbsent(point.getString("clientEventId"), point)
                }
                200 to JSONObject().put("accepted", batch.length())
            }
            request.method == "GET" && path.startsWith("/api/dashboard-settings/") ->
                settings[path.substringAfterLast('/')]?.let { 200 to it } ?: (404 to JSONObject())
            request.method == "POST" && path == "/api/devices/heartbeat" -> {
                heartbeats += JSONObject(request.body.readUtf8())
                200 to JSONObject()
            }
            else -> 404 to JSONObject()
        }
        log += "${request.method} $path -> $code"
        return MockResponse().setResponseCode(code).setBody(body.toString())
    }

    /**
     * Lets a restart bind the same port while connections of the previous run are still closing.
     */
    private object ReusePortServerSocketFactory : ServerSocketFactory() {
        override fun createServerSocket() = ServerSocket().apply { setOption(StandardSocketOptions.SO_REUSEPORT, true) }
        override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
        override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
    }

    companion object {
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        }
        private val trustStore: File by lazy {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("backend", certificate.certificate)
            }
            File.createTempFile("backend-trust", ".p12").apply {
                deleteOnExit()
                outputStream().use { store.store(it, "changeit".toCharArray()) }
            }
        }
        internal val serverCertificates by lazy {
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }

        /**
         * Makes the backend's certificate trusted as a device would trust the real backend's: a
         * PKCS12 trust store named by javax.net.ssl.trustStore, set before any client is built.
         */
        fun trustCertificate() {
            val file = trustStore
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
