/*
 * One instance per activity keeps the launcher that activity registers for IntentSender requests,
 * and the activity hands each result back through onActivityResult.
 */
package com.ae.common.google

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.ae.portal.widget.debugLog
import dagger.hilt.android.scopes.ActivityScoped
import javax.inject.Inject

/** Keeps the one-tap launcher; no sign-in service is reached here, so a result is only logged. */
@ActivityScoped
class GoogleHelper @Inject constructor() {
    private var oneTapLauncher: ActivityResultLauncher<IntentSenderRequest>? = null

    fun setOneTapLauncher(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        oneTapLauncher = launcher
    }

    fun onActivityResult(result: ActivityResult) {
        // Only the result code is written, and only in debug builds, since debugLog checks
        // BuildConfig.DEBUG.
        debugLog("one tap result ${result.resultCode}")
    }
}
