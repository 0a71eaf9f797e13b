/*
 * Robolectric tests of start-up against one HTTPS MockWebServer whose responder each test can
 * swap: config failover, infra choice by speed, the version gate and AppRepo parsing, the landing
 * dialogs, checksum-driven resources and site status codes. AppRepo is static and lives for the
 * whole process, so tests preset the fields they depend on. Requests are told apart by their Host
 * header.
 */
package com.ae.portal

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.ae.network.urlprovider.ConfigUrlProvider
import com.ae.network.urlprovider.DwjtUrlProvider
import com.ae.portal.PortalHealthyMonitor.PortalType
import com.ae.portal.datamodel.AutoLineType
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.repo.AppRepo
import com.ae.portal.repo.Result
import com.ae.portal.viewmodel.LandingViewModel
import com.ae.portal.view.LandingActivity
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LandingFlowTest {
    /**
     * Shared by every view model a test builds, so a base URL moved by failover stays moved.
     */
    private val configUrlProvider = ConfigUrlProvider()
    private val dwjtUrlProvider = DwjtUrlProvider()
    /**
     * Called for each request through the server's lambda, so a test can swap it after the server
     * has started.
     */
    private var answer: (RecordedRequest) -> MockResponse = ::standInFile
    private val server: MockWebServer = httpsServer { answer(it) }
    private val port = server.port

    @After
    fun shutDown() = server.shutdown()

    /**
     * Host header without its port; for example, a:8443 gives a.
     */
    private fun host(request: RecordedRequest) = request.getHeader("Host")!!.substringBefore(':')

    private fun newViewModel() = LandingViewModel(configUrlProvider, dwjtUrlProvider)

    @Test
    fun configFailsOverToTheNextHostKeepingThePath() {
        // The first config host answers 500, and the second round's first host never reaches the
        // server, as the three recorded requests show; both rounds must fail over.
        answer = { if (host(it) == "app-download.prod-config.example") MockResponse().setResponseCode(500) else standInFile(it) }
        for (firstHost in listOf("app-download.prod-config.example", "nowhere.example")) {
            // The list holds bare hosts while baseUrl adds a port and path; only hosts are
            // compared, so the entry still matches.
            configUrlProvider.urlList.apply { clear(); addAll(listOf("https://$firstHost/", "https://localhost/")) }
            configUrlProvider.baseUrl = "https://$firstHost:$port/vb8prod/"
            val config = runBlocking { newViewModel().getOnlyAppConfig() }
            assertEquals(Result.Success(standInConfig()), config)
            // Only the host changed; the port and the /vb8prod/ path are kept.
            assertEquals("https://localhost:$port/vb8prod/", configUrlProvider.baseUrl)
        }
        assertEquals(listOf("app-download.prod-config.example", "localhost", "localhost"),
            List(3) { host(server.takeRequest()) })

        // setAndPutLast(0) is expected to restore the first config host in baseUrl, with port and
        // path kept, and leave only that host in urlList; setAndPutLast(1) must not change that
        // list.
        configUrlProvider.setAndPutLast(0)
        assertEquals("https://app-download.prod-config.example:$port/vb8prod/", configUrlProvider.baseUrl)
        assertEquals(listOf("https://app-download.prod-config.example/"), configUrlProvider.urlList)
        configUrlProvider.setAndPutLast(1)
        assertEquals(listOf("https://app-download.prod-config.example/"), configUrlProvider.urlList)

        val viewModel = newViewModel()
        // With only the failing host left there is no next host, so the fetch ends in
        // NetworkError, whose message starts with the status in brackets.
        assertTrue(runBlocking { viewModel.getOnlyAppConfig() } is Result.NetworkError)
        assertTrue(viewModel.errorMsg.startsWith("[500]"))
    }

    @Test
    fun infraTakesTheFastestAnsweringDomain() {
        // The slow host delays its headers by 800 ms, the quick one answers at once, and any other
        // host, the infra base URL included, returns the list; the list's third entry has no port
        // and gets no answer.
        answer = {
            when (host(it)) {
                "www.portal-a.example" -> MockResponse().setHeadersDelay(800, TimeUnit.MILLISECONDS)
                "www.portal-b.example" -> MockResponse()
                else -> MockResponse().setBody("""{"urlList":["portal-a.example:$port","portal-b.example:$port","portal-c.example"]}""")
            }
        }
        dwjtUrlProvider.baseUrl = server.url("/").toString()
        // This field is static and may have been changed by an earlier config, so the probe path
        // is reset here.
        AppRepo.checkUrlPath = "/check?t="
        val viewModel = newViewModel()
        assertEquals(AutoLineType.CompleteInfraTask, viewModel.initDomainHostAsync().awaitIdling())
        assertEquals("https://www.portal-b.example:$port", AppRepo.domainUrl)
        assertEquals(listOf("www.portal-a.example:$port", "www.portal-b.example:$port", "www.portal-c.example"),
            AppRepo.dispatchDomainList)
        // Speeds are measured again over the list: the slow host at 800 ms or more, the quick one
        // under 800, and the silent one at -1.
        val lines = viewModel.viewModelScope.async { viewModel.getAutoLinesInfo(AppRepo.dispatchDomainList, "/") }.awaitIdling()
        assertTrue(lines[0].speed >= 800)
        assertTrue(lines[1].speed in 0 until 800)
        assertEquals(-1, lines[2].speed)
    }

    @Test
    fun infraFallsBackToTheConfigDomainWithoutAnsweringDomains() {
        AppRepo.domainUrl = "https://www.portal-a.example"
        // Three ways infra yields nothing: an empty list, a 500, and a list whose one domain never
        // answers; each must keep the home preset above.
        for (infra in listOf("""{"urlList":[]}""", null, """{"urlList":["portal-c.example"]}""")) {
            answer = { if (infra == null) MockResponse().setResponseCode(500) else MockResponse().setBody(infra) }
            dwjtUrlProvider.baseUrl = server.url("/").toString()
            assertEquals(AutoLineType.NotUseInfra, newViewModel().initDomainHostAsync().awaitIdling())
            assertEquals("https://www.portal-a.example", AppRepo.domainUrl)
        }
    }

    @Test
    fun versionGateAndConfig() {
        // Gates an edited copy of the shared config without infra, so the config's domains also
        // fill AppRepo.
        fun gate(edit: JsonObject.() -> Unit) =
            newViewModel().checkJsonAndVersion(standInConfig().apply(edit), AutoLineType.NotUseInfra)
        // Unedited, the config offers an optional update; android.min 1.0.77 must force one, and
        // android.version 1.0.76 must count as current.
        assertEquals(FlowStatusType.UpdateAvailable, gate {})
        assertEquals(FlowStatusType.ForceUpdate, gate { getAsJsonObject("android").addProperty("min", "1.0.77") })
        assertEquals(FlowStatusType.Updated, gate { getAsJsonObject("android").addProperty("version", "1.0.76") })
        assertEquals(FlowStatusType.JsonFailed, gate { remove("android") })
        assertEquals(FlowStatusType.JsonFailed, gate { remove("domains") })

        // AppRepo now holds the last accepted config: two domains with the first as the https
        // home, the check path, showInfo on, five menu types and one demo game.
        assertEquals("https://www.portal-a.example", AppRepo.getDomainUrl())
        assertEquals(listOf("www.portal-a.example", "www.portal-b.example"), AppRepo.getDispatchDomainList())
        assertEquals("/check?t=", AppRepo.getCheckUrlPath())
        assertTrue(AppRepo.isShowInfo())
        assertEquals(listOf("home", "cache", "logs", "chooseline", "openbrowser"), AppRepo.getFunctionMenuList().map { it.getType() })
        assertEquals(1, AppConfig.getInstance().getDemoGameList().size)

        AppRepo.domainUrl = "https://www.portal-c.example"
        // With infra, the preset home stays and is non-empty, so the config is accepted.
        assertTrue(AppRepo.processJson(standInConfig(), true))
        assertEquals("https://www.portal-c.example", AppRepo.getDomainUrl())
        AppRepo.domainUrl = ""
        // Empty domains without infra and with no earlier home leave domainUrl empty, so the
        // config is refused.
        assertFalse(AppRepo.processJson(standInConfig().apply { add("domains", com.google.gson.JsonArray()) }, false))
    }

    /**
     * Starts LandingActivity with both providers pointed at the server, leaves dialogs unpressed,
     * and returns the activity with its last dialog; a null config makes every answer a 500.
     */
    private fun landingDialog(config: String?): Pair<LandingActivity, AlertDialog> {
        answer = { if (config == null) MockResponse().setResponseCode(500) else MockResponse().setBody(config) }
        val landing = AppHost.runLauncher(pressDialogs = false) { viewModel ->
            viewModel.urlProvider("configUrlProvider").baseUrl = server.url("/vb8prod/").toString()
            viewModel.urlProvider("dwjtUrlProvider").baseUrl = server.url("/").toString()
        }
        return landing to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun landingStopsOnForceUpdateAndOffersRetryOnErrors() {
        val (landing, forceUpdate) = landingDialog(standInConfig().apply { getAsJsonObject("android").addProperty("min", "2.0.0") }.toString())
        assertEquals(landing.getString(R.string.force_update), forceUpdate.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(View.GONE, forceUpdate.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        idleUntil { true }
        // Once idle, MainActivity has still not been started.
        assertNull(shadowOf(landing).nextStartedActivity)

        // A config without domains fails the JSON check and a 500 fails the fetch; both dialogs
        // offer retry.
        for (config in listOf("""{"android":{}}""", null)) {
            val (_, error) = landingDialog(config)
            assertEquals(landing.getString(R.string.retry), error.getButton(AlertDialog.BUTTON_POSITIVE).text)
        }
        val requests = server.requestCount
        // Retry reruns the flow, which shows up as new requests at the server.
        ShadowDialog.getLatestDialog().let { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idleUntil { server.requestCount > requests }
    }

    @Test
    fun resourcesDownloadOnlyWhenTheChecksumChanges() {
        var checkSum = "v1"
        // A one-entry archive; use closes the ZipOutputStream, which writes the archive's central
        // directory so that ZipFile can open the bytes.
        var zip: ByteArray? = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("res/index.js")); it.write("ok".toByteArray()) }
        }.toByteArray()
        answer = {
            when {
                it.path == "/ec.cs" -> MockResponse().setBody(checkSum)
                zip == null -> MockResponse().setResponseCode(404)
                else -> MockResponse().setBody(Buffer().write(zip!!))
            }
        }
        AppRepo.domainUrl = server.url("/").toString()
        val application = AeApplication.instance()

        // The server and stored checksums are both v1, so only ec.cs is fetched and local
        // resources are used as they are.
        assertEquals(FlowStatusType.ResDownloadDone, newViewModel().resourceDownloadAsync("v1").awaitIdling())
        assertTrue(AppRepo.getUseECResource())
        assertEquals(listOf("/ec.cs"), List(server.requestCount) { server.takeRequest().path })

        checkSum = "v2"
        // v2 differs from the stored v1, so the archive is downloaded and unpacked into the static
        // folder, and v2 is stored.
        assertEquals(FlowStatusType.ResDownloadDone, newViewModel().resourceDownloadAsync("v1").awaitIdling())
        assertEquals("ok", File(StaticResourceHelper.getDocumentFile("res"), "index.js").readText())
        assertEquals("v2", application.getCheckSumNew())

        checkSum = "v3"
        // A corrupt archive fails unpacking and a 404 fails the download; each turns local
        // resources off and keeps v2, so a later start tries again.
        for (broken in listOf("not a zip".toByteArray(), null)) {
            zip = broken
            assertEquals(FlowStatusType.ResDownloadError, newViewModel().resourceDownloadAsync("v2").awaitIdling())
            assertFalse(AppRepo.getUseECResource())
            assertEquals("v2", application.getCheckSumNew())
        }
    }

    @Test
    fun siteStatusTellsAnswersErrorsAndSilence() {
        answer = { MockResponse().setResponseCode(if (it.path == "/down") 500 else 200) }
        val viewModel = newViewModel()
        // One case per PortalType: 200 is Reachable, 500 is HttpError, and no answer is
        // Unreachable with code -1.
        for ((url, type, code) in listOf(
            Triple(server.url("/").toString(), PortalType.Reachable, 200),
            Triple(server.url("/down").toString(), PortalType.HttpError, 500),
            Triple("https://www.portal-c.example/", PortalType.Unreachable, -1),
        )) {
            assertEquals(type, runBlocking { viewModel.checkSiteStatus(url) }.awaitIdling())
            assertEquals(code, viewModel.checkSiteHttpCode)
        }
    }
}
