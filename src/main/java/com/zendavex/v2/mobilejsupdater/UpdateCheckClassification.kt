package com.zendavex.v2.mobilejsupdater

/**
 * The classification of an update check. `JsUpdate` advertises a JS bundle download;
 * `CheckFailed` means the check could not be completed, leaving no update advertised;
 * `NoUpdate` means there is nothing to update; `NativeRequired` carries the native version
 * that is needed.
 */
sealed class UpdateCheckClassification {
    data class JsUpdate(val version: String, val url: String) : UpdateCheckClassification()
    data class NativeRequired(val nativeVersion: String) : UpdateCheckClassification()
    /**
     * CheckFailed and NoUpdate both advertise nothing, but they are separate objects so that a
     * when over this sealed class can handle a failed check differently from an up-to-date one.
     */
    data object CheckFailed : UpdateCheckClassification()
    data object NoUpdate : UpdateCheckClassification()
}
