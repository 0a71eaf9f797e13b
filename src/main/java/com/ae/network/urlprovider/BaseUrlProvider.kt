/*
 * Holds candidate hosts and the current base URL; changeToNext moves the base URL to the entry
 * after the one whose host it matches.
 */
package com.ae.network.urlprovider

import java.net.URL

abstract class BaseUrlProvider {
    val urlList: MutableList<String> = mutableListOf()
    var baseUrl: String = ""

    /**
     * Only hosts are compared, so a port or path in baseUrl does not stop a match; with no match
     * the index is -1.
     */
    private fun currentIndex(): Int = urlList.indexOfFirst { URL(it).host == URL(baseUrl).host }

    fun hasNext(): Boolean = currentIndex() + 1 < urlList.size

    // Only the host is swapped, so baseUrl's path is kept.
    fun changeToNext() {
        // For example, a base URL on host a with port 8443 and path /p/, with list [a, b], becomes
        // host b with the same port and path.
        baseUrl = baseUrl.replace(URL(baseUrl).host, URL(urlList[currentIndex() + 1]).host)
    }
}
