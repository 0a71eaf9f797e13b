/*
 * Builds baseUrl from the first production config host plus vb8prod/; setAndPutLast moves a chosen
 * host to the end and swaps it into baseUrl, keeping the path.
 */
package com.ae.network.urlprovider

import com.ae.common.dependencyinjection.app.AppScope
import java.net.URL
import javax.inject.Inject

@AppScope
class ConfigUrlProvider @Inject constructor() : BaseUrlProvider() {

    private val configUat = "https://app-download.uat-config.example/"
    private val confProds = listOf(
        "https://app-download.prod-config.example/",
    )

    init {
        urlList.addAll(confProds)
        baseUrl = "${urlList.first()}vb8prod/"
    }

    fun setAndPutLast(index: Int) {
        if (index < urlList.size) {
            // Resetting first makes index refer to confProds order, not an earlier rotation.
            urlList.clear()
            urlList.addAll(confProds)
            val selectUrl = urlList.removeAt(index)
            urlList.add(selectUrl)
            baseUrl = baseUrl.replace(URL(baseUrl).host, URL(urlList.last()).host)
        }
    }

}
