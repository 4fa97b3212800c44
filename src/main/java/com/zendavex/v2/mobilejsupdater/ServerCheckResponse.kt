/*
 * Update check reply: Success with optional major flag, version and URL, or NoUpdate.
 */
package com.zendavex.v2.mobilejsupdater

sealed class ServerCheckResponse {
    data class Success(val major: Boolean = false, val version: String? = null, val url: String? = null) :
        ServerCheckResponse()

    data object NoUpdate : ServerCheckResponse()
}
