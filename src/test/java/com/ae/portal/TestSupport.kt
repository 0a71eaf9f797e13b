/*
 * Shared helpers for the Robolectric tests: they read the config from the served files, start
 * HTTPS MockWebServers with the key from the JVM's trust store, serve files by path, reach the
 * launcher view model's private URL providers, and pump the main looper until a condition holds.
 * Every wait runs through idleUntil, which gives up after 30 seconds.
 */
package com.ae.portal

import android.os.Looper
import com.ae.network.urlprovider.BaseUrlProvider
import com.ae.portal.viewmodel.LandingViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** The stand-in server's files: the config, the infra list and the portal's pages. */
val standInFiles = File("stubs/server/www")

/**
 * Parsed fresh on every call, so one test's edits to the object don't carry into the next.
 */
fun standInConfig(): JsonObject = JsonParser().parse(File(standInFiles, "vb8prod/appH5.json").readText()).asJsonObject

/** An HTTPS MockWebServer with the stand-in hosts' key (the JVM's trust store, see the pom's argLine). */
fun httpsServer(answer: (RecordedRequest) -> MockResponse): MockWebServer {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    // The trust store file is opened as a key store, so the server presents the very key the JVM
    // trusts, and the one password opens both the store and its keys.
    File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(keyStore, password)
    val tls = SSLContext.getInstance("TLS")
    tls.init(keys.keyManagers, null, null)
    return MockWebServer().apply {
        // false means no tunnelling proxy; requests reach the server directly over TLS.
        useHttps(tls.socketFactory, false)
        protocols = listOf(Protocol.HTTP_1_1)
        dispatcher = object : Dispatcher() {
            // Called once per request, so answer can return a different response each time.
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start()
    }
}

/** Serves the stand-in server's files by path, 404 for others. */
fun standInFile(request: RecordedRequest): MockResponse {
    // Example: "/vb8prod/appH5.json" maps to stubs/server/www/vb8prod/appH5.json.
    val file = File(standInFiles, request.requestUrl!!.encodedPath)
    return if (file.isFile) MockResponse().setBody(file.readText()) else MockResponse().setResponseCode(404)
}

/** The providers that Hilt hands the launcher's view model, to point them at a test server. */
fun LandingViewModel.urlProvider(name: String): BaseUrlProvider =
    LandingViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as BaseUrlProvider

/** Runs the main looper while the deferred's work, on the main thread or off it, finishes. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.awaitIdling(): T {
    idleUntil { isCompleted }
    // getCompleted rethrows the exception if the deferred failed.
    return getCompleted()
}

/** Runs the main looper at least once, then until done. */
fun idleUntil(done: () -> Boolean) {
    // The deadline is 30 s, given in nanoseconds.
    val deadline = System.nanoTime() + 30_000_000_000
    // do-while runs the looper once even when done is already true, which is why idleUntil { true
    // } serves as a single pass.
    do {
        check(System.nanoTime() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The short real sleep lets server and background threads move on between passes of looper
        // time.
        Thread.sleep(5)
    } while (!done())
}
