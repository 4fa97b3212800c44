/*
 * Mutable nullable properties holding the user identity, last native build version, staged and
 * accepted override paths, and pending download details.
 */
package com.zendavex.v2.mobilejsupdater

internal interface MobileJsUpdaterStore {
    var lastNativeBuildVersion: String?
    var stagedOverridePath: String?
    var acceptedOverridePath: String?
    var pendingDownloadZipPath: String?
    var pendingDownloadVersion: String?
    var pendingDownloadUrl: String?
    var pendingDownloadTargetPath: String?
    var pendingDownloadId: Long?
    var userCreatedAt: Long?
    var userId: String?
}
