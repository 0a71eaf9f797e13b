/*
 * Empties a folder while keeping it, and reads the build's version name and the device model.
 */
package com.ae.portal

import android.os.Build
import java.io.File

object Utils {
    fun clearCacheFolder(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun getVersion(): String = BuildConfig.VERSION_NAME

    fun getDeviceModel(): String = Build.MODEL
}
