/*
 * Polls one URL on an IO coroutine and reports health changes on the main thread; listener and url
 * are read on each round, so they can be set before or after start.
 */
package com.ae.portal

import com.ae.portal.viewmodel.httpCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Checks the url every interval off the main thread; reports on the main thread when its status changes. */
class PortalHealthyMonitor(private val intervalMs: Long = 30_000) {

    enum class SiteStatus { UNKNOWN, HEALTHY, UNHEALTHY }

    enum class PortalType {
        Reachable, HttpError, Unreachable;

        companion object {
            fun of(httpCode: Int): PortalType = when {
                // httpCode gives -1 when there is no answer; redirects count as reachable, so 302
                // is Reachable while 404 is an HttpError.
                httpCode < 0 -> Unreachable
                httpCode < 400 -> Reachable
                else -> HttpError
            }
        }
    }

    private var listener: (SiteStatus) -> Unit = {}
    private var url = ""
    /**
     * Starts as UNKNOWN, so the first round always reports either HEALTHY or UNHEALTHY.
     */
    private var status = SiteStatus.UNKNOWN
    private var job: Job? = null

    fun setListener(listener: (SiteStatus) -> Unit) {
        this.listener = listener
    }

    fun setUrl(url: String) {
        this.url = url
    }

    fun start() {
        // Cancelling first keeps at most one loop running per monitor.
        stop()
        job = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                val checked = if (PortalType.of(httpCode(url)) == PortalType.Reachable) SiteStatus.HEALTHY else SiteStatus.UNHEALTHY
                if (checked != status) {
                    status = checked
                    withContext(Dispatchers.Main) { listener(checked) }
                }
                // Cancellation takes effect at this delay or at the next isActive check; a request
                // already running is not cut short.
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
