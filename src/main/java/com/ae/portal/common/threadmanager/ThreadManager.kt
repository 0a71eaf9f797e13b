/*
 * Posts work to the main looper; destroy drops whatever this handler still has queued there.
 */
package com.ae.portal.common.threadmanager

import android.os.Handler
import android.os.Looper

class ThreadManager {
    private val uiHandler = Handler(Looper.getMainLooper())

    fun postToUIThread(runnable: Runnable) {
        uiHandler.post(runnable)
    }

    fun destroy() {
        uiHandler.removeCallbacksAndMessages(null)
    }
}
