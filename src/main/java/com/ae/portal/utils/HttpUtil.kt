/*
 * Builds a Retrofit service on the given client and base URL with Gson conversion; Retrofit
 * rejects a base URL whose path lacks a trailing slash.
 */
package com.ae.portal.utils

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtil {
    fun <T> createAPIService(client: OkHttpClient, baseUrl: String, service: Class<T>): T =
        Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
}
