/*
 * Lazily created, process-wide holder of the config's demo game list; clear only empties the list,
 * while release drops the instance so the next getInstance builds a fresh one.
 */
package com.ae.portal

import com.google.gson.JsonElement

class AppConfig private constructor() {
    private var demoGameList: List<JsonElement> = emptyList()

    fun getDemoGameList(): List<JsonElement> = demoGameList

    fun setDemoGameList(list: List<JsonElement>) {
        demoGameList = list
    }

    fun clear() {
        demoGameList = emptyList()
    }

    fun release() {
        instance = null
    }

    companion object {
        private var instance: AppConfig? = null

        @JvmStatic
        fun getInstance(): AppConfig = instance ?: AppConfig().also { instance = it }
    }
}
