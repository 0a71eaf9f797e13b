/*
 * Fetches the infra domain list and turns every outcome into Success or Error: a null or empty
 * list, an HTTP error that Retrofit throws, or a network failure all become Error with a message.
 */
package com.ae.portal.repo

import com.ae.portal.datamodel.DomainsInfo
import com.ae.portal.remote.AppConfigService

class InfraDomainsRepo(private val service: AppConfigService) {

    sealed class Result {
        data class Success(val domainsInfo: DomainsInfo) : Result()
        data class Error(val message: String) : Result()
    }

    suspend fun getDomainList(jsonName: String): Result = try {
        val domainsInfo = service.getDomainList(jsonName)
        if (domainsInfo.urlList.isNullOrEmpty()) Result.Error("empty domain list") else Result.Success(domainsInfo)
    } catch (e: Exception) {
        Result.Error(e.message ?: "")
    }
}
