// Stand-in for the JAnalytics Android SDK (not served by any registry): no analytics server is reached here,
// so init starts nothing.
package cn.jiguang.analytics.android.api

import android.content.Context

object JAnalyticsInterface {
    fun init(context: Context) {}
}
