/*
 * A single app-wide provider whose candidates are the two infra hosts, starting at the first.
 */
package com.ae.network.urlprovider

import com.ae.common.dependencyinjection.app.AppScope
import javax.inject.Inject

@AppScope
class DwjtUrlProvider @Inject constructor() : BaseUrlProvider() {

    init {
        urlList.addAll(listOf("https://infra-a.dwjt.example/", "https://infra-b.dwjt.example/"))
        baseUrl = urlList.first()
    }
}
