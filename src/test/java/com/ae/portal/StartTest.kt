/*
 * Runs the real launch path: the launcher fetches the config and then the domain list from a local
 * HTTPS server serving files by path, and starts MainActivity, which loads the first domain.
 */
package com.ae.portal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherReadsTheConfigAndStartsMainActivityOnItsDomain() {
        val server = httpsServer(::standInFile)
        val landing = AppHost.runLauncher { viewModel ->
            viewModel.urlProvider("configUrlProvider").baseUrl = server.url("/vb8prod/").toString()
            viewModel.urlProvider("dwjtUrlProvider").baseUrl = server.url("/").toString()
        }
        // Requests come in this order: the config under one provider's base URL, then the domain
        // list under the other's.
        assertEquals("/vb8prod/appH5.json", server.takeRequest().path)
        assertEquals("/vb8prod.json", server.takeRequest().path)
        assertEquals("https://www.portal-a.example", shadowOf(AppHost.mainActivity(landing).binding.webview).lastLoadedUrl)
        server.shutdown()
    }
}
