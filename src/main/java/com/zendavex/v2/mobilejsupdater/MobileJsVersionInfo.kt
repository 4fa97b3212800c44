/*
 * Pairs the native app version with the active JS version.
 */
package com.zendavex.v2.mobilejsupdater

data class MobileJsVersionInfo(
    val nativeVersion: String,
    val jsVersion: String
)
