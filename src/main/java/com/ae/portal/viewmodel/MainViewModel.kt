/*
 * Builds cookie strings for agent and user agent ids as name=value pairs.
 */
package com.ae.portal.viewmodel

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    fun getRegisterAgentCookie(id: String): String = "agentid=$id"

    fun getRegisterUAgentCookie(id: String): String = "uagentid=$id"
}
