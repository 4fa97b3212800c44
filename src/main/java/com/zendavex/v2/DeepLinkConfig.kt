package com.zendavex.v2

object DeepLinkConfig {
    /**
     * Paths that should be opened in an external browser instead of the app.
     */
    val excludedPaths = listOf(
        "/subscribe-on-desktop"
    )
    /**
     * Checks if a path should be opened in an external browser.
     *
     * @param path The path portion of the URL (e.g., "/subscribe-on-desktop")
     * @return true if the path should open in browser, false otherwise
     */
    fun shouldOpenInBrowser(path: String?): Boolean {
        // Matching is by prefix, so "/subscribe-on-desktop/anything" also opens in the browser; a
        // null path stays in the app.
        if (path == null) return false
        return excludedPaths.any { excludedPath ->
            path.startsWith(excludedPath)
        }
    }
}
