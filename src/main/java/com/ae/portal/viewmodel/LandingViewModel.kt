/*
 * Runs the app's landing flow. It loads the app config JSON and the dispatch domain list through
 * two OkHttp clients. Each client rewrites the request host to its provider's current base URL and
 * moves to the next URL when a request fails. It times the candidate domains concurrently, stores
 * the fastest in AppRepo, compares the config's Android versions with the build, and downloads and
 * extracts the resource zip when the local checksum is not the latest. resourceDownloadAsync reads
 * AppRepo.domainUrl, which initDomainHostAsync sets when a domain responds, so it should run after
 * that. errorMsg keeps the last failure text.
 */
package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ae.network.urlprovider.BaseUrlProvider
import com.ae.network.urlprovider.ConfigUrlProvider
import com.ae.network.urlprovider.DwjtUrlProvider
import com.ae.portal.AeApplication
import com.ae.portal.BuildConfig
import com.ae.portal.PortalHealthyMonitor
import com.ae.portal.StaticResourceHelper
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.datamodel.AutoLineType
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.remote.AppConfigService
import com.ae.portal.repo.AppRepo
import com.ae.portal.repo.InfraDomainsRepo
import com.ae.portal.repo.Result
import com.ae.portal.service.ResourceService
import com.ae.portal.utils.HttpUtil
import com.ae.portal.widget.await
import com.ae.portal.widget.debugLog
import com.androidnetworking.interceptors.HttpLoggingInterceptor
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import dagger.hilt.android.lifecycle.HiltViewModel

import java.net.URL
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

@HiltViewModel
class LandingViewModel @Inject constructor(
    private val configUrlProvider: ConfigUrlProvider,
    private val dwjtUrlProvider: DwjtUrlProvider,
) : ViewModel() {
    /**
     * Config client with 5-second timeouts. The failover interceptor is added first, so every
     * attempt it makes passes through the logging interceptor and is logged separately.
     */
    private val configOkhttp: OkHttpClient =
        OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val originalResponse = proceedInterceptorChain(chain, configUrlProvider)
                // Reads the whole body into a string, using an empty string when there is no body.
                // It then rebuilds the response with a new body of the same content type, so
                // callers get a body they can still read.
                val rawJsonStr = originalResponse.body?.string() ?: ""
                originalResponse.newBuilder()
                    .body(rawJsonStr.toResponseBody(originalResponse.body!!.contentType()))
                    .build()
            }
            .addInterceptor(getHttpLoggingInterceptor(HttpLoggingInterceptor.Level.BODY))
            .build()

    /**
     * Same setup as configOkhttp, but it fails over across dwjtUrlProvider. Only infraDomainsRepo
     * uses it.
     */
    private val dwjtOkhttp: OkHttpClient =
        OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val originalResponse = proceedInterceptorChain(chain, dwjtUrlProvider)
                val rawJsonStr = originalResponse.body?.string() ?: ""
                originalResponse.newBuilder()
                    .body(rawJsonStr.toResponseBody(originalResponse.body!!.contentType()))
                    .build()
            }
            .addInterceptor(getHttpLoggingInterceptor(HttpLoggingInterceptor.Level.BODY))
            .build()


    /**
     * Built on first use, so the service takes dwjtUrlProvider.baseUrl as it is at the first
     * domain-list request.
     */
    private val infraDomainsRepo : InfraDomainsRepo by lazy {
        InfraDomainsRepo(HttpUtil.createAPIService(
            dwjtOkhttp,
            dwjtUrlProvider.baseUrl,
            AppConfigService::class.java
        ))
    }

    /**
     * Starts at -1 and is not written by the methods here. checkSiteStatus passes the whole view
     * model to checkSiteStatusBlock.
     */
    var checkSiteHttpCode : Int = -1
    /**
     * Overwritten by getOnlyAppConfig, checkJsonAndVersion and resourceDownloadAsync when they
     * fail, and never cleared when they succeed.
     */
    var errorMsg : String = ""


    /* compareVersion
       0 = 1 = 2 same
       1 < 2 version smaller
       1 > 2 version larger
    * */
    private fun compareVersion(minVersion: String, version: String): Int {
        // Splits on a literal dot and drops trailing empty parts, so "1.2." becomes ["1", "2"].
        val minVs = minVersion.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
        val vs = version.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
        var result = 0
        // Only the shared prefix is compared, so "1.2" and "1.2.5" give 0. Example: "1.10.0"
        // against "1.9.3" gives 10 - 9 = 1 at the second part.
        for (idx in 0 until minVs.size.coerceAtMost(vs.size)) {
            // A non-numeric part such as "0-beta" throws NumberFormatException.
            // checkJsonAndVersion catches it and returns JsonFailed.
            val d1 = minVs[idx].toInt()
            val d2 = vs[idx].toInt()
            if (d1 != d2) {
                result = d1 - d2
                break
            }
        }

        return result
    }

    private fun getHttpLoggingInterceptor(level: HttpLoggingInterceptor.Level): HttpLoggingInterceptor {
        // Prints each log line with a "LinNet" prefix. Level BODY includes headers and bodies.
        val httpLoggingInterceptor = HttpLoggingInterceptor { message ->
            println("LinNet  $message")
        }
        httpLoggingInterceptor.setLevel(level)
        return httpLoggingInterceptor
    }

    /**
     * Runs on the IO dispatcher in viewModelScope, so it is cancelled when the view model is
     * cleared. getFastestDomain treats a result of -1 as a failed measurement.
     */
    private suspend fun measureRespTime(fullUrl: String): Deferred<Int> = viewModelScope.async(Dispatchers.IO) {
        return@async measureRespTimeBlock(fullUrl)
    }


    private fun proceedInterceptorChain(chain: Interceptor.Chain, urlProvider: BaseUrlProvider): Response {
        return proceedRequest(chain, chain.request(), urlProvider)
    }


    /**
     * Points the request at the provider's current host and sends it. After a non-2xx response or
     * an exception, it advances the provider and calls itself again, until hasNext is false. The
     * provider object is shared by every request of the client.
     */
    private fun proceedRequest(chain: Interceptor.Chain, request: Request, urlProvider: BaseUrlProvider): Response {
        val currentHost = getHost(urlProvider.baseUrl)
        var newRequest = request.let {
            if (currentHost != it.url.host) {
                // Only the host text is swapped, for example "a.com" to "b.com". Scheme, path and
                // query stay as they were.
                val newUrl = it.url.toString().replace(it.url.host, getHost(urlProvider.baseUrl))
                return@let it.newBuilder().url(newUrl).build()
            } else {
                return@let it
            }
        }
        try {
            var response = chain.proceed(newRequest)
            // When no next URL is left, the last unsuccessful response is returned unchanged.
            if (!response.isSuccessful && urlProvider.hasNext()) {
                urlProvider.changeToNext()
                // The rejected response's body is closed before the retry so its connection is
                // released.
                response.body?.close()
                // The retry passes the request with the old host. The next call rewrites it to the
                // new provider host.
                response = proceedRequest(chain, newRequest, urlProvider)
            }
            return response
        }catch (e : Exception){
            // Exceptions also fail over. Once the URLs are exhausted, the exception is rethrown to
            // the OkHttp call.
            if (urlProvider.hasNext()) {
                urlProvider.changeToNext()
                return proceedRequest(chain, newRequest, urlProvider)
            }else{
                throw e
            }
        }
    }

    /**
     * Runs on the Default dispatcher. An empty domain is passed through to checkSiteStatusBlock
     * unchanged.
     */
    suspend fun checkSiteStatus( domain: String = ""): Deferred<PortalHealthyMonitor.PortalType> = viewModelScope.async(Dispatchers.Default) {
        return@async checkSiteStatusBlock(domain, this@LandingViewModel)
    }

    fun getHost(url: String): String {
        return URL(url).host
    }

    suspend fun getOnlyAppConfig(): Result<JsonObject> {
        return withContext(Dispatchers.IO) {
            try {
                // Plain concatenation, so baseUrl must end with "/" to produce a valid path.
                val url = "${configUrlProvider.baseUrl}appH5.json"
                val request = Request.Builder()
                    .get()
                    .url(url)
                    .cacheControl(CacheControl.FORCE_NETWORK) // no cache
                    .build()
                val call = configOkhttp.newCall(request)
                val response = call.await()

                if (response.isSuccessful && response.body != null) {
                    // Throws if the top-level JSON is not an object. The catch below turns that
                    // into a NetworkError.
                    val json = JsonParser().parse(response.body!!.string()).asJsonObject
                    return@withContext Result.Success(json)
                } else {
                    // For example "[404]:Not Found".
                    errorMsg = "[${response.code}]:${response.message}"
                    return@withContext Result.NetworkError(errorMsg)
                }
            }catch (e: Exception) {
                debugLog("[Step1]" + (e.message ?: ""))
                errorMsg = e.message ?: ""
                return@withContext Result.NetworkError(errorMsg)
            }
        }
    }


    fun initDomainHostAsync(jsonName : String = ""): Deferred<AutoLineType> = viewModelScope.async(Dispatchers.Default) {
        try {
            // An empty name falls back to dwjtJsonName.
            val json = if (jsonName.isEmpty()) dwjtJsonName else jsonName

            // Any result other than Success stops the flow with NotUseInfra.
            val converResult = when(val result = infraDomainsRepo.getDomainList(json)){
               is InfraDomainsRepo.Result.Success ->
                   result
               else -> return@async AutoLineType.NotUseInfra
            }

            val infraList = converResult.domainsInfo.urlList.map { "www.$it" }
            if (infraList.isEmpty()) return@async AutoLineType.NotUseInfra

            // The dispatch list is stored before timing, so AppRepo holds it even if no domain
            // responds.
            AppRepo.firstDispatchDomain = infraList.first()
            AppRepo.dispatchDomainList.apply {
                clear()
                addAll(infraList)
            }

            // Appending the current milliseconds gives a different check path on each run.
            val fullCheckUrl = AppRepo.checkUrlPath + System.currentTimeMillis()
            val currentDomain = getFastestDomain(infraList, fullCheckUrl)
            if (currentDomain.isNotEmpty()) {
                AppRepo.infraFastestDomain = currentDomain
                AppRepo.domainUrl = currentDomain
                AppRepo.useInfraDispatchDomain = true
                return@async AutoLineType.CompleteInfraTask
            }else{
                return@async AutoLineType.NotUseInfra
            }

        } catch (e: Exception) {
            debugLog("[Step2]" + (e.message ?: ""))
            return@async AutoLineType.NotUseInfra
        }
    }

    fun checkJsonAndVersion(configJsonObject : JsonObject, infraType  : AutoLineType): FlowStatusType {
        try {
            // processJson is told whether infra dispatch finished. It must return true and the
            // config must contain "android" before versions are checked.
            if (AppRepo.processJson(configJsonObject , infraType == AutoLineType.CompleteInfraTask) && configJsonObject.has("android")) {
                val androidJson = configJsonObject.get("android").asJsonObject
                if (androidJson.has("min")) {
                    val serverMinVer: String = androidJson.get("min").asString

                    // The forced check comes first and wins. Example: min "2.1" against build
                    // "2.0.5" gives 1 - 0 > 0, so the result is ForceUpdate.
                    if (compareVersion(serverMinVer, version) > 0) {
                        return FlowStatusType.ForceUpdate
                    }
                }
                if (androidJson.has("version")) {
                    val serverVer: String = androidJson.get("version").asString

                    if (compareVersion(serverVer, version) > 0) {
                        return FlowStatusType.UpdateAvailable
                    }
                }

                // Also returned when neither "min" nor "version" is present.
                return FlowStatusType.Updated

            } else {
                return FlowStatusType.JsonFailed
            }
        }catch (e : Exception){
            // A non-object "android", a non-string value or a non-numeric version part all end
            // here.
            errorMsg = e.message ?: ""
            debugLog("[Step3]" + errorMsg)
            return FlowStatusType.JsonFailed
        }
    }


    /**
     * Uses viewModelScope's default Main dispatcher. Every failure, including an empty or
     * malformed AppRepo.domainUrl, returns ResDownloadError.
     */
    fun resourceDownloadAsync(currentCheckSum : String = ""): Deferred<FlowStatusType> = viewModelScope.async {
        try {
            delay(100)
            val domainUrl = URL(AppRepo.domainUrl)
            val downloadEC = URL(domainUrl, "ec.cs").toString()
            val downloadEZ = URL(domainUrl, "ec.zip").toString()

            val checkSum = ResourceService.isLocalCheckSumLatest(viewModelScope, downloadEC, currentCheckSum)
            if (checkSum.await()) { //true means is latest
                AppRepo.useECResource = true
                return@async FlowStatusType.ResDownloadDone
            } else { //false no newest version, run download
                val documentFile = StaticResourceHelper.getDocumentFile("ec.zip")


                val deferredZip = ResourceService.downLoadResAsync(
                    viewModelScope,
                    downloadEZ,
                    documentFile,
                    "zip"
                )
                val zipFile = deferredZip.await()
                if (zipFile == null) {
                    AppRepo.useECResource = false
                    return@async FlowStatusType.ResDownloadError
                } else {
                    val unzipStatus = ResourceService.extractZipAsync(viewModelScope, zipFile).await()
                    // An empty string from extraction means success. Any other text is treated as
                    // failure.
                    if (unzipStatus == "" ) {
                        // Records the new checksum on the application instance after a successful
                        // extraction.
                        AeApplication.instance().checkSumNew = ResourceService.getLatestCheckSum()
                        AppRepo.useECResource = true
                        return@async FlowStatusType.ResDownloadDone
                    } else {
                        AppRepo.useECResource = false
                        return@async FlowStatusType.ResDownloadError
                    }
                }
            }       //download zip end

        } catch (e: Exception) {
            AppRepo.useECResource = false
            errorMsg = e.message ?: ""
            debugLog("[Step4]" + errorMsg)
            return@async FlowStatusType.ResDownloadError
        }
    }


    private val dwjtJsonName: String get() {
        return "vb8prod.json"
    }

    private val version: String get() {
        return BuildConfig.VERSION_NAME
    }

    suspend fun getAutoLinesInfo(urls: List<String>, path: String = ""): List<AutoLineData> {
        val list = ArrayList<AutoLineData>()
        // Asynchronous
        urls.mapIndexed { idx, value ->
            val url = if (!value.startsWith("https://")) "https://$value" else value
            // The label is the 1-based position. Speed stays -1 until it is measured.
            AutoLineData(url, (idx + 1).toString(), -1)
        }.apply {
            // The list holds the same objects, so speeds assigned later show up in the returned
            // items.
            list.addAll(this)
        }.map { line ->
            val checkUrl = line.url + path
            // All measurements start before any is awaited, so they run concurrently.
            measureRespTime(checkUrl)
        }.awaitAll().apply {
            // awaitAll keeps input order, so each index matches its line.
            forEachIndexed { idx, value ->
                list[idx].speed = value
            }
        }
        return list
    }

    suspend fun getFastestDomain(hosts: List<String>, path: String = ""): String {
        val list = getAutoLinesInfo(hosts, path)
            .filter {it.speed > -1}
        return list.minByOrNull {
            return@minByOrNull it.speed
        }?.url
            ?: ""
    }



}
