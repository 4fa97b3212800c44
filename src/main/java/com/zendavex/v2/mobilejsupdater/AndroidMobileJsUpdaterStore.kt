/*
 * Persists the JS updater's state in SharedPreferences: override paths, the last native build
 * version, a user id and creation time, and the details of one pending download. Each property
 * reads its key on every access and writes straight back, so there is no in-memory copy. Every
 * setter commits on its own, so updating several pending-download fields takes several separate
 * writes. Null always means the key is absent, and most string getters also read an empty string
 * as null.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.SharedPreferences

class AndroidMobileJsUpdaterStore(
    private val prefs: SharedPreferences,
) : MobileJsUpdaterStore {
    /**
     * Stored under the literal key "serverBasePath" rather than one of the prefixed keys in the
     * companion object.
     */
    override var acceptedOverridePath: String?
        get() = prefs.getString("serverBasePath", null)?.ifEmpty { null }
        set(value) {
            writeNullableString("serverBasePath", value)
        }

    override var stagedOverridePath: String?
        get() = prefs.getString(KEY_STAGED_OVERRIDE_PATH, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_STAGED_OVERRIDE_PATH, value)
        }

    /**
     * Unlike the other string getters, this one has no ifEmpty, so a stored empty string comes
     * back as "" rather than null.
     */
    override var lastNativeBuildVersion: String?
        get() = prefs.getString(KEY_LAST_NATIVE_BUILD_VERSION, null)
        set(value) {
            writeNullableString(KEY_LAST_NATIVE_BUILD_VERSION, value)
        }

    override var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_USER_ID, value)
        }

    override var userCreatedAt: Long?
        get() =
            if (prefs.contains(KEY_USER_CREATED_AT)) {
                prefs.getLong(KEY_USER_CREATED_AT, -1L)
            } else {
                null
            }
        set(value) {
            prefs.edit().run {
                if (value == null) {
                    remove(KEY_USER_CREATED_AT)
                } else {
                    putLong(KEY_USER_CREATED_AT, value)
                }
                // commit writes synchronously before the setter returns, so a read made right
                // afterwards, or after the process restarts, sees the new value.
                commit()
            }
        }

    /**
     * Same absent-means-null pattern as userCreatedAt, using its own key.
     */
    override var pendingDownloadId: Long?
        get() =
            if (prefs.contains(KEY_PENDING_DOWNLOAD_ID)) {
                prefs.getLong(KEY_PENDING_DOWNLOAD_ID, -1L)
            } else {
                null
            }
        set(value) {
            prefs.edit().run {
                if (value == null) {
                    remove(KEY_PENDING_DOWNLOAD_ID)
                } else {
                    putLong(KEY_PENDING_DOWNLOAD_ID, value)
                }
                commit()
            }
        }

    override var pendingDownloadVersion: String?
        get() = prefs.getString(KEY_PENDING_DOWNLOAD_VERSION, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_PENDING_DOWNLOAD_VERSION, value)
        }

    override var pendingDownloadUrl: String?
        get() = prefs.getString(KEY_PENDING_DOWNLOAD_URL, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_PENDING_DOWNLOAD_URL, value)
        }

    override var pendingDownloadTargetPath: String?
        get() = prefs.getString(KEY_PENDING_DOWNLOAD_TARGET_PATH, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_PENDING_DOWNLOAD_TARGET_PATH, value)
        }

    override var pendingDownloadZipPath: String?
        get() = prefs.getString(KEY_PENDING_DOWNLOAD_ZIP_PATH, null)?.ifEmpty { null }
        set(value) {
            writeNullableString(KEY_PENDING_DOWNLOAD_ZIP_PATH, value)
        }

    // A null value removes the key instead of storing null.
    private fun writeNullableString(key: String, value: String?) {
        // Remove-or-put and commit happen in one editor, so each call is a single write.
        prefs.edit().run {
            if (value == null) {
                remove(key)
            } else {
                putString(key, value)
            }
            commit()
        }
    }

    /**
     * All keys except the accepted override path share the mobileJsUpdater prefix.
     */
    companion object {
        private const val KEY_STAGED_OVERRIDE_PATH = "mobileJsUpdaterStagedOverridePath"
        private const val KEY_LAST_NATIVE_BUILD_VERSION = "mobileJsUpdaterLastNativeBuildVersion"
        private const val KEY_USER_ID = "mobileJsUpdaterUserId"
        private const val KEY_USER_CREATED_AT = "mobileJsUpdaterUserCreatedAt"
        private const val KEY_PENDING_DOWNLOAD_ID = "mobileJsUpdaterPendingDownloadId"
        private const val KEY_PENDING_DOWNLOAD_VERSION = "mobileJsUpdaterPendingDownloadVersion"
        private const val KEY_PENDING_DOWNLOAD_URL = "mobileJsUpdaterPendingDownloadUrl"
        private const val KEY_PENDING_DOWNLOAD_TARGET_PATH = "mobileJsUpdaterPendingDownloadTargetPath"
        private const val KEY_PENDING_DOWNLOAD_ZIP_PATH = "mobileJsUpdaterPendingDownloadZipPath"
    }
}
