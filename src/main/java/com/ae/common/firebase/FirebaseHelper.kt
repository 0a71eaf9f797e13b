/*
 * Reports whether this build's wlCode is a client that gets Firebase push, and hands the FCM token
 * to a callback once Firebase delivers it.
 */
package com.ae.common.firebase

import com.ae.portal.BuildConfig
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.scopes.ActivityScoped
import javax.inject.Inject

@ActivityScoped
class FirebaseHelper @Inject constructor() {
    // 项目名称需要集成的客户
    private val list = listOf("wp1", "wp2", "wp3", "t18", "p03", "v03")

    fun isNeedFcm(): Boolean = list.contains(BuildConfig.wlCode)

    interface TokenCompleteListener {
        fun onComplete(token: String)
    }

    // 等token拿到
    fun waitForCompleteSuccessfulToken(action: (String) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A failed token fetch is dropped silently, so action never runs on failure.
                action.invoke(task.result)
            }
        }
    }
}
