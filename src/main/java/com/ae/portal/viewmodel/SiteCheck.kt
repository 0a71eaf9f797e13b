/*
 * Blocking HTTP probes for the landing flow: a short-timeout client behind a status-code getter, a
 * timer built on that getter, and a site check that records the code on the view model.
 */
package com.ae.portal.viewmodel

import com.ae.portal.PortalHealthyMonitor
import com.ae.portal.repo.AppRepo
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Five-second connect and read limits bound how long an unanswered probe waits before giving -1.
 */
private val checkClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .build()

/** HTTP code of a GET of url; -1 without an answer. */
fun httpCode(url: String): Int = try {
    checkClient.newCall(Request.Builder().url(url).build()).execute().use { it.code }
} catch (e: Exception) {
    -1
}

/** Milliseconds a successful GET of fullUrl takes; -1 on any failure. */
fun measureRespTimeBlock(fullUrl: String): Int {
    val start = System.currentTimeMillis()
    // The time covers the whole request; for example, a start of 1000 and an end of 1230 give 230,
    // while a 3xx or 404 gives -1.
    return if (httpCode(fullUrl) in 200..299) (System.currentTimeMillis() - start).toInt() else -1
}

fun checkSiteStatusBlock(domain: String, vm: LandingViewModel): PortalHealthyMonitor.PortalType {
    // An empty domain falls back to the configured home.
    vm.checkSiteHttpCode = httpCode(domain.ifEmpty { AppRepo.getDomainUrl() })
    return PortalHealthyMonitor.PortalType.of(vm.checkSiteHttpCode)
}
