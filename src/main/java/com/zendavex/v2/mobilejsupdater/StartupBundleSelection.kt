package com.zendavex.v2.mobilejsupdater

/**
 * Which JS bundle path to load at startup: the updater's current bundle, or the bundled asset
 * fallback. Both variants expose [currentJsVersion] alongside the chosen path.
 */
sealed class StartupBundleSelection {
    abstract val path: String
    abstract val currentJsVersion: String

    /**
     * Both variants carry the same fields, so callers can read path and version from the base
     * type; only the subtype records which source was chosen.
     */
    data class Override(override val path: String, override val currentJsVersion: String) :
        StartupBundleSelection()

    data class Bundled(override val path: String, override val currentJsVersion: String) :
        StartupBundleSelection()
}
