/*
 * Coroutine helpers: await enqueues an OkHttp call and resumes with its response or IOException,
 * cancelling the call when the coroutine is cancelled; debugLog logs only in debug builds.
 */
package com.ae.portal.widget

import android.util.Log
import com.ae.portal.BuildConfig
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
        // Resumes with the open response; the caller has to close it.
        override fun onResponse(call: Call, response: Response) = continuation.resume(response)

        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
    })
    continuation.invokeOnCancellation { cancel() }
}

fun debugLog(msg: String) {
    if (BuildConfig.DEBUG) Log.d("AePortal", msg)
}
