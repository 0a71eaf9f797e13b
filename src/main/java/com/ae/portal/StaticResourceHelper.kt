/*
 * Resolves names inside files/static, creating that folder on each call so a write can follow.
 */
package com.ae.portal

import java.io.File

object StaticResourceHelper {
    /** A static resource's file, in the app's files folder. */
    fun getDocumentFile(name: String): File =
        File(File(AeApplication.instance().filesDir, "static").apply { mkdirs() }, name)
}
