/*
 * Retrofit endpoint that GETs the named file under the base URL and parses it as a domain list.
 */
package com.ae.portal.remote

import com.ae.portal.datamodel.DomainsInfo
import retrofit2.http.GET
import retrofit2.http.Path

interface AppConfigService {
    @GET("{name}")
    suspend fun getDomainList(@Path("name") name: String): DomainsInfo
}
