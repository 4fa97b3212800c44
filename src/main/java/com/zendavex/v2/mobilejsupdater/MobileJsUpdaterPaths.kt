/*
 * Builds override folder and bundle file paths from the configured root paths.
 */
package com.zendavex.v2.mobilejsupdater

internal data class MobileJsUpdaterPaths(
    val bundledBundlePath: String,
    val overridesRootPath: String,
    val downloadRootPath: String?
) {
    fun overridePathForVersion(version: String): String {
        // A version that fails the check throws IllegalArgumentException before it can become a
        // path segment.
        require(version.isValidMobileJsVersion()) { "Invalid mobile JS version" }
        return overridesRootPath.trimEnd(*charArrayOf()) + "/" + version
    }

    fun reactNativeBundlePathForOverride(overridePath: String): String {
        return overridePath.trimEnd(*charArrayOf()) + "/react_native/index.android.bundle"
    }
}
