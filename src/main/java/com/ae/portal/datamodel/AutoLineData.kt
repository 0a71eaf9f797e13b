/*
 * Line entries whose speed is set after measuring, plus the outcome codes of the start-up flow.
 */
package com.ae.portal.datamodel

data class AutoLineData(val url: String, val name: String, var speed: Int)

enum class AutoLineType { NotUseInfra, CompleteInfraTask }

enum class FlowStatusType { ForceUpdate, UpdateAvailable, Updated, JsonFailed, ResDownloadDone, ResDownloadError }
