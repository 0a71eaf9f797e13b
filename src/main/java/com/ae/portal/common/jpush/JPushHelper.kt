/*
 * Starts JPush and JAnalytics only for builds whose wlCode is in the client list, and reads the
 * JPush registration ID.
 */
package com.ae.portal.common.jpush

import android.content.Context
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface
import com.ae.portal.BuildConfig
import javax.inject.Inject

class JPushHelper @Inject constructor() {
    // 项目名称需要集成的客户
    private val list = listOf("wp1", "wp3", "b02")

    // 需要集成
    fun init(context: Context) {
        // Both SDKs start together, and nothing is set up for other clients.
        if (isNeedJPush()) {
            JAnalyticsInterface.init(context)
            JPushInterface.init(context)
        }
    }

    fun getJPushRegID(context: Context): String? {
        return JPushInterface.getRegistrationID(context)
    }

    fun isNeedJPush(): Boolean = list.contains(BuildConfig.wlCode)
}
