/*
 * Infra domain list; Gson can leave urlList null despite its type.
 */
package com.ae.portal.datamodel

data class DomainsInfo(val urlList: List<String>)
