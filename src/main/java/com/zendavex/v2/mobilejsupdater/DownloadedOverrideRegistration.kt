/*
 * Two outcomes: ReadyToPrompt, carrying a version string, or NotReady, carrying no data.
 */
package com.zendavex.v2.mobilejsupdater

sealed class DownloadedOverrideRegistration {
    data class ReadyToPrompt(val version: String) : DownloadedOverrideRegistration()
    data object NotReady : DownloadedOverrideRegistration()
}
