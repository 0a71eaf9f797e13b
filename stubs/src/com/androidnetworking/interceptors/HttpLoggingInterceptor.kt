// Stand-in for Fast Android Networking's HttpLoggingInterceptor (not served by any registry): hands on to
// okhttp3's logging-interceptor.
package com.androidnetworking.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class HttpLoggingInterceptor(logger: Logger) : Interceptor {

    fun interface Logger {
        fun log(message: String)
    }

    /**
     * Only BODY exists here, while the library's Level also has NONE, BASIC and HEADERS.
     */
    enum class Level { BODY }

    private val delegate = okhttp3.logging.HttpLoggingInterceptor { logger.log(it) }

    fun setLevel(level: Level) {
        delegate.level = okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name)
    }

    override fun intercept(chain: Interceptor.Chain): Response = delegate.intercept(chain)
}
