// Stand-in for the JPush Android SDK (not served by any registry). No push server is reached here, so init
// starts nothing and no registration ever arrives: the registration id stays "".
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    fun init(context: Context) {}

    fun getRegistrationID(context: Context): String = ""
}
