/*
 * Runs each resource step on IO as a Deferred: the checksum check stores the server's value for
 * getLatestCheckSum, the download saves the archive, and the extraction unpacks it. Callers order
 * the steps and read getLatestCheckSum after the check; every failure comes back as a value, not a
 * throw.
 */
package com.ae.portal.service

import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches the static resources (checksum ec.cs, archive ec.zip) and unpacks them. */
object ResourceService {
    /**
     * One client serves every call, so connections and threads are reused.
     */
    private val client = OkHttpClient()
    private var latestCheckSum = ""

    fun getLatestCheckSum(): String = latestCheckSum

    /** Fetches the server's checksum and remembers it; true when it equals a non-empty currentCheckSum. */
    fun isLocalCheckSumLatest(scope: CoroutineScope, url: String, currentCheckSum: String): Deferred<Boolean> =
        scope.async(Dispatchers.IO) {
            // A non-2xx answer or any exception leaves an empty checksum.
            latestCheckSum = try {
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) it.body!!.string().trim() else ""
                }
            } catch (e: Exception) {
                ""
            }
            // An empty currentCheckSum never matches, and a failed fetch leaves latestCheckSum
            // empty, so either counts as outdated; for example, stored v1 and server v1 give true.
            currentCheckSum.isNotEmpty() && latestCheckSum == currentCheckSum
        }

    /** Downloads url into file; null on failure. */
    fun downLoadResAsync(scope: CoroutineScope, url: String, file: File, type: String): Deferred<File?> =
        scope.async(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) return@async null
                    // Streamed straight into the file, overwriting it, so the archive is never
                    // held whole in memory.
                    file.outputStream().use { response.body!!.byteStream().copyTo(it) }
                }
                // Reached only after both streams have closed, so the returned file is complete.
                file
            } catch (e: Exception) {
                null
            }
        }

    /** Unpacks zipFile beside it: "" on success, else the error. */
    fun extractZipAsync(scope: CoroutineScope, zipFile: File): Deferred<String> = scope.async(Dispatchers.IO) {
        try {
            // Entries keep their relative paths under the archive's folder, so res/index.js lands
            // in that folder's res/index.js.
            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val target = File(zipFile.parentFile, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Parent folders are made first, since an archive need not list folder
                        // entries before their files.
                        target.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            ""
        } catch (e: Exception) {
            // Any non-empty text marks failure; toString covers exceptions that have no message.
            e.message ?: e.toString()
        }
    }
}
