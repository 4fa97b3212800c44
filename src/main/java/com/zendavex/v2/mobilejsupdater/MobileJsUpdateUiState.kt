/*
 * Models the three update states the plugin reports to JavaScript.
 */
package com.zendavex.v2.mobilejsupdater

internal sealed class MobileJsUpdateUiState {
    data object None : MobileJsUpdateUiState()
    data class NativeRequired(val nativeVersion: String) : MobileJsUpdateUiState()
    data class JsUpdateReady(val version: String) : MobileJsUpdateUiState()
}
