/*
 * Keeps a downloadable override of the bundled web and React Native bundle under the app's
 * no-backup files, and chooses at startup whether that override or the bundled "public" folder is
 * loaded. An update check posts to a backend and classifies the reply. A JS update is downloaded
 * as a zip through the downloader, extracted into a per-version override folder, and staged for a
 * prompt. Acceptance or startup selection then promotes the folder to accepted. All progress lives
 * in the shared store: user id, the pending-download fields, the staged and accepted override
 * paths, and the last native build version. Overrides are discarded whenever that recorded native
 * build differs from the running one.
 */
package com.zendavex.v2.mobilejsupdater

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.util.Log
import com.zendavex.v2.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Every filesystem, preference, network-policy and download operation goes through these injected
 * collaborators, so other implementations can be supplied. The logger defaults to a sink that
 * records nothing.
 */
internal class BundleUpdater(
    private val files: MobileJsUpdaterFiles,
    private val store: MobileJsUpdaterStore,
    private val paths: MobileJsUpdaterPaths,
    private val nativeBuildVersion: String,
    private val networkPolicy: MobileJsUpdaterNetworkPolicy,
    private val downloader: MobileJsUpdateDownloader,
    private val logger: JsUpdateLoggerSink = NoopJsUpdateLoggerSink
) {
    /**
     * Wires the Android implementations from the application context. Overrides live under
     * noBackupFilesDir. Zips go to the app-specific external Downloads directory, which can be
     * null; downloadRootPath is then null and every download is skipped. The native build string
     * joins version code and name, for example code 42 and name 1.3.0 give "42:1.3.0".
     */
    constructor(context: Context) : this(
        files = AndroidMobileJsUpdaterFiles(context.applicationContext),
        store = AndroidMobileJsUpdaterStore(
            context.applicationContext.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        ),
        paths = MobileJsUpdaterPaths(
            bundledBundlePath = BUNDLED_BUNDLE_PATH,
            overridesRootPath = File(context.applicationContext.noBackupFilesDir, OVERRIDES_FOLDER).absolutePath,
            downloadRootPath = context.applicationContext
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?.let { File(it, DOWNLOADS_FOLDER).absolutePath }
        ),
        nativeBuildVersion = "${BuildConfig.VERSION_CODE}:${BuildConfig.VERSION_NAME}",
        networkPolicy = AndroidMobileJsUpdaterNetworkPolicy(context.applicationContext),
        downloader = AndroidDownloadManagerMobileJsUpdateDownloader(context.applicationContext),
        logger = AndroidJsUpdateLogger(context.applicationContext)
    )

    /**
     * Runs the full startup selection without promoting a staged override, so it can clear stale
     * overrides or record the native build as a side effect. It returns the accepted override's
     * version or the bundled one.
     */
    fun currentJsVersion(): String {
        return selectStartupBundle(applyStagedOverride = false).currentJsVersion
    }

    /**
     * The native version reported here is read from the bundled version.json, not from
     * BuildConfig. It throws IllegalStateException when that file is missing or invalid.
     */
    fun versionInfo(): MobileJsVersionInfo {
        return MobileJsVersionInfo(
            nativeVersion = requireBundledVersion(),
            jsVersion = selectStartupBundle(applyStagedOverride = false).currentJsVersion
        )
    }

    /**
     * An empty id counts as signed out and clears both fields. A created-at is kept only when
     * positive; otherwise the stored value is reused, but only for the same user. The method
     * returns true when either stored value changed. With ("u1", 100) stored, calling ("u1", null)
     * keeps 100 and returns false. Calling ("u2", 0) stores ("u2", null) and returns true.
     */
    fun setUserId(userId: String?, userCreatedAt: Long?): Boolean {
        val normalizedUserId = userId?.takeIf { it.isNotEmpty() }
        val normalizedCreatedAt = if (normalizedUserId == null) {
            null
        } else {
            // A missing or non-positive timestamp must not erase a known one for the same user,
            // but it must never carry over to a different user.
            userCreatedAt?.takeIf { it > 0L } ?: store.userCreatedAt.takeIf { store.userId == normalizedUserId }
        }
        val changed = store.userId != normalizedUserId || store.userCreatedAt != normalizedCreatedAt
        store.userId = normalizedUserId
        store.userCreatedAt = normalizedCreatedAt
        return changed
    }

    /**
     * Runs on the IO dispatcher. Any exception becomes CheckFailed after logging: a connection
     * error, a non-2xx status (parseServerCheckResponse throws), or a body that is not a JSON
     * object. A successful reply is classified.
     */
    suspend fun checkForUpdate(
        checkBaseUrl: String,
        currentJsVersion: String
    ): UpdateCheckClassification = withContext(Dispatchers.IO) {
        val response = try {
            requestUpdateCheck(checkBaseUrl, currentJsVersion)
        } catch (e: Exception) {
            Log.w(TAG, "Mobile JS update check failed", e)
            logger.log("check.failed", e.jsUpdateErrorData())
            return@withContext UpdateCheckClassification.CheckFailed
        }

        classifyServerResponse(response)
    }

    /**
     * Precedence matters here. A major flag with a non-blank version yields NativeRequired,
     * without any format check or url. Otherwise a blank or badly formatted version, or a blank
     * url, yields NoUpdate, and only a complete reply becomes JsUpdate. For example, major=true
     * with version null but a url set falls through and becomes NoUpdate. Every result is logged
     * before it is returned.
     */
    fun classifyServerResponse(response: ServerCheckResponse): UpdateCheckClassification {
        val classification = when (response) {
            ServerCheckResponse.NoUpdate -> UpdateCheckClassification.NoUpdate
            is ServerCheckResponse.Success -> {
                when {
                    response.major && !response.version.isNullOrBlank() -> {
                        UpdateCheckClassification.NativeRequired(response.version)
                    }

                    response.version.isNullOrBlank() ||
                        !response.version.isValidMobileJsVersion() ||
                        response.url.isNullOrBlank() -> {
                        UpdateCheckClassification.NoUpdate
                    }

                    else -> UpdateCheckClassification.JsUpdate(
                        version = response.version,
                        url = response.url
                    )
                }
            }
        }
        logger.log("check.classified", classification.logData())
        return classification
    }

    /**
     * Sweeps abandoned partial folders and zips first. If the version's folder already passes full
     * validation, it reports ReadyToPrompt and no download happens. The store's staged path is not
     * changed here; only downloadJsUpdate registers the result.
     */
    fun prepareJsUpdateCandidate(
        update: UpdateCheckClassification.JsUpdate
    ): JsUpdateCandidateAction {
        cleanupAbandonedDownloadArtifacts()
        val targetPath = paths.overridePathForVersion(update.version)
        if (validateReadyOverride(targetPath, update.version)) {
            logger.log("candidate.ready_existing", mapOf("version" to update.version))
            return JsUpdateCandidateAction.ReadyToPrompt(update.version)
        }

        // A folder that exists but fails validation is deleted, so the next extraction starts from
        // an empty target and the log keeps the reason.
        if (files.folderExists(targetPath)) {
            val reason = readyOverrideValidationFailure(targetPath, update.version)
            files.deleteFolder(targetPath)
            logger.log("candidate.invalid_deleted", mapOf("version" to update.version, "reason" to reason))
        }

        logger.log(
            "candidate.download_required",
            mapOf("version" to update.version, "downloadHost" to update.url.downloadHost())
        )
        return JsUpdateCandidateAction.DownloadRequired(
            version = update.version,
            url = update.url,
            targetPath = targetPath
        )
    }

    /**
     * Blocking on the IO dispatcher, possibly for up to DOWNLOAD_TIMEOUT_MS while polling. A
     * matching pending download is reused before a new one is enqueued. Every failure path returns
     * NotReady instead of throwing. NotReady also covers a download still in progress, whose
     * pending record is kept for registerCompletedPendingDownload or a later call.
     */
    suspend fun downloadJsUpdate(
        update: UpdateCheckClassification.JsUpdate
    ): DownloadedOverrideRegistration = withContext(Dispatchers.IO) {
        when (val candidate = prepareJsUpdateCandidate(update)) {
            is JsUpdateCandidateAction.ReadyToPrompt -> {
                return@withContext registerDownloadedOverride(candidate.version)
            }

            is JsUpdateCandidateAction.DownloadRequired -> {
                // pendingDownloadFor may itself poll until the download finishes or times out. It
                // also cancels a pending record that belongs to a different version, url or
                // target.
                when (pendingDownloadFor(candidate)) {
                    PendingDownloadResult.Completed -> {
                        return@withContext extractAndRegisterDownloadedOverrideOrClear(
                            candidate.version,
                            candidate.targetPath
                        )
                    }

                    PendingDownloadResult.InProgress -> {
                        return@withContext DownloadedOverrideRegistration.NotReady
                    }

                    // None means there is no usable pending download, so control falls through to
                    // a fresh enqueue.
                    PendingDownloadResult.None -> Unit
                }

                if (!networkPolicy.canAutoDownloadUpdates(candidate.url)) {
                    logger.log(
                        "download.skipped",
                        mapOf("version" to candidate.version, "reason" to "network_policy")
                    )
                    return@withContext DownloadedOverrideRegistration.NotReady
                }
                // Without a download root, downloadZipPathForVersion would throw from
                // checkNotNull, so this case is reported as a skip.
                if (paths.downloadRootPath == null) {
                    logger.log(
                        "download.skipped",
                        mapOf(
                            "version" to candidate.version,
                            "reason" to "external_download_dir_unavailable"
                        )
                    )
                    return@withContext DownloadedOverrideRegistration.NotReady
                }

                try {
                    logger.log(
                        "download.started",
                        mapOf(
                            "version" to candidate.version,
                            "downloadHost" to candidate.url.downloadHost()
                        )
                    )
                    // enqueueDownload throws IOException on a negative id, which lands in the
                    // catch below with the pending record already cleared.
                    enqueueDownload(candidate)
                    // InProgress here means the polling deadline passed or the download paused.
                    // The record stays so the download can be picked up later.
                    when (awaitPendingDownload(candidate.version)) {
                        PendingDownloadResult.Completed ->
                            extractAndRegisterDownloadedOverrideOrClear(
                                candidate.version,
                                candidate.targetPath
                            )

                        PendingDownloadResult.InProgress ->
                            DownloadedOverrideRegistration.NotReady

                        PendingDownloadResult.None ->
                            DownloadedOverrideRegistration.NotReady
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Mobile JS update download failed", e)
                    logger.log(
                        "download.failed",
                        e.jsUpdateErrorData() + mapOf("version" to candidate.version)
                    )
                    // Removes any partly written target folder, and cancels the download and its
                    // zip so a retry starts clean.
                    File(candidate.targetPath).deleteRecursively()
                    clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
                    DownloadedOverrideRegistration.NotReady
                }
            }
        }
    }

    /**
     * Stages the version's override folder for a prompt. A valid folder that is already the
     * accepted one has nothing to offer, so the staged pointer is dropped. An invalid folder is
     * deleted, and the staged pointer is cleared whichever version it pointed at.
     */
    fun registerDownloadedOverride(version: String): DownloadedOverrideRegistration {
        if (!version.isValidMobileJsVersion()) {
            logger.log("register.not_ready", mapOf("version" to version, "reason" to "invalid_version"))
            return DownloadedOverrideRegistration.NotReady
        }
        val overridePath = paths.overridePathForVersion(version)
        return if (validateReadyOverride(overridePath, version)) {
            if (store.acceptedOverridePath == overridePath) {
                store.stagedOverridePath = null
                logger.log("register.not_ready", mapOf("version" to version, "reason" to "already_accepted"))
                DownloadedOverrideRegistration.NotReady
            } else {
                store.stagedOverridePath = overridePath
                logger.log("staged.ready", mapOf("version" to version))
                DownloadedOverrideRegistration.ReadyToPrompt(version)
            }
        } else {
            val reason = readyOverrideValidationFailure(overridePath, version)
            files.deleteFolder(overridePath)
            store.stagedOverridePath = null
            logger.log(
                "register.not_ready",
                mapOf("version" to version, "reason" to reason)
            )
            DownloadedOverrideRegistration.NotReady
        }
    }

    /**
     * Resumes a download recorded in the store, for example one that finished while no call was
     * waiting on it. A record without version, target or a valid version is discarded outright.
     * Pending, running or paused downloads leave the record untouched and return NotReady.
     */
    fun registerCompletedPendingDownload(): DownloadedOverrideRegistration {
        val downloadId = store.pendingDownloadId ?: return DownloadedOverrideRegistration.NotReady
        val pendingVersion = store.pendingDownloadVersion
        val targetPath = store.pendingDownloadTargetPath
        if (pendingVersion == null || targetPath == null || !pendingVersion.isValidMobileJsVersion()) {
            clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
            return DownloadedOverrideRegistration.NotReady
        }
        // With no recorded zip path and no download root, the zip cannot be located, because
        // extraction would fall back to downloadZipPathForVersion. Only the downloader entry is
        // removed, since there is no zip path to delete.
        if (store.pendingDownloadZipPath == null && paths.downloadRootPath == null) {
            clearPendingDownload(deleteZip = false, removeDownloadManagerEntry = true)
            return DownloadedOverrideRegistration.NotReady
        }

        val status = downloader.queryDownload(downloadId)
        return when (status?.kind) {
            MobileJsDownloadStatusKind.Successful ->
                extractAndRegisterDownloadedOverrideOrClear(pendingVersion, targetPath)

            MobileJsDownloadStatusKind.Pending,
            MobileJsDownloadStatusKind.Running,
            MobileJsDownloadStatusKind.Paused -> DownloadedOverrideRegistration.NotReady

            // A null status means the downloader no longer knows the id; it is logged as "missing"
            // and handled like a failure.
            MobileJsDownloadStatusKind.Failed,
            null -> {
                logger.log(
                    "download.failed",
                    mapOf(
                        "version" to pendingVersion,
                        "reason" to (if (status == null) "missing" else status.reason.downloadFailureReason())
                    )
                )
                clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
                DownloadedOverrideRegistration.NotReady
            }
        }
    }

    /**
     * Finishes a completed pending download first, which may extract and stage it. If that yields
     * nothing, the already staged override is reported instead.
     */
    fun readyUpdateUiState(): MobileJsUpdateUiState {
        return when (val registration = registerCompletedPendingDownload()) {
            is DownloadedOverrideRegistration.ReadyToPrompt ->
                MobileJsUpdateUiState.JsUpdateReady(registration.version)

            DownloadedOverrideRegistration.NotReady -> stagedUpdateUiState()
        }
    }

    /**
     * stagedReadyVersion can delete an invalid staged folder, so this read has side effects.
     */
    fun stagedUpdateUiState(): MobileJsUpdateUiState {
        return stagedReadyVersion()?.let(MobileJsUpdateUiState::JsUpdateReady)
            ?: MobileJsUpdateUiState.None
    }

    /**
     * Validates the folder, records it as accepted, and deletes every other override folder,
     * including any earlier accepted one. What is actually loaded is decided by the next startup
     * selection. On failure the folder is deleted, and the staged pointer is cleared only if it
     * pointed at that folder.
     */
    fun acceptDownloadedOverride(version: String): Boolean {
        if (!version.isValidMobileJsVersion()) {
            logger.log("accept.not_ready", mapOf("version" to version, "reason" to "invalid_version"))
            return false
        }
        val overridePath = paths.overridePathForVersion(version)
        if (!validateReadyOverride(overridePath, version)) {
            val reason = readyOverrideValidationFailure(overridePath, version)
            files.deleteFolder(overridePath)
            if (store.stagedOverridePath == overridePath) {
                store.stagedOverridePath = null
            }
            logger.log("accept.not_ready", mapOf("version" to version, "reason" to reason))
            return false
        }
        store.acceptedOverridePath = overridePath
        store.stagedOverridePath = null
        cleanupOverridesKeeping(setOf(overridePath))
        logger.log("accept.accepted", mapOf("version" to version))
        return true
    }

    /**
     * Public entry that wipes all overrides and any pending download, logged with reason "manual".
     */
    fun clearOverrides() {
        clearOverrides(reason = "manual")
    }

    fun clearPendingDownload() {
        clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
    }

    /**
     * Cancels the pending download before deleting the whole overrides root, so partial folders
     * and every version folder go together. Both pointers are then reset, leaving only the bundled
     * bundle selectable.
     */
    private fun clearOverrides(reason: String) {
        clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
        files.deleteFolder(paths.overridesRootPath)
        store.acceptedOverridePath = null
        store.stagedOverridePath = null
        logger.log("overrides.cleared", mapOf("reason" to reason))
    }

    /**
     * The staged folder is deleted only when it is not also the accepted one, so clearing a
     * redundant staged pointer never removes the bundle in use.
     */
    fun clearStagedOverride() {
        val stagedPath = store.stagedOverridePath
        if (stagedPath != null && stagedPath != store.acceptedOverridePath) {
            files.deleteFolder(stagedPath)
            logger.log("staged.cleared", mapOf("version" to stagedPath.pathVersion(), "reason" to "manual"))
        }
        store.stagedOverridePath = null
    }

    /**
     * Returns the staged override's version only while the folder still validates. The expected
     * version comes from the folder's own version.json, so a folder is accepted here when it is
     * internally consistent and has index.html and the React Native bundle. Any failure logs its
     * reason, deletes the folder and clears the pointer.
     */
    fun stagedReadyVersion(): String? {
        val stagedPath = store.stagedOverridePath ?: return null
        if (stagedPath == store.acceptedOverridePath) {
            store.stagedOverridePath = null
            logger.log("staged.cleared", mapOf("version" to stagedPath.pathVersion(), "reason" to "already_accepted"))
            return null
        }
        return when (val versionResult = readBundleVersion(stagedPath)) {
            is VersionReadResult.Ok ->
                if (validateReadyOverride(stagedPath, versionResult.version)) {
                    versionResult.version
                } else {
                    logger.log(
                        "staged.cleared",
                        mapOf(
                            "version" to versionResult.version,
                            "reason" to readyOverrideValidationFailure(stagedPath, versionResult.version)
                        )
                    )
                    clearStagedOverride()
                    null
                }

            VersionReadResult.Missing,
            is VersionReadResult.Invalid -> {
                logger.log(
                    "staged.cleared",
                    mapOf(
                        "version" to stagedPath.pathVersion(),
                        "reason" to versionResult.failureReason()
                    )
                )
                clearStagedOverride()
                null
            }
        }
    }

    /**
     * Returns the React Native bundle file inside the selected override, or null to mean the
     * bundled one. A staged override is never promoted by this call.
     */
    fun selectStartupReactNativeBundleFile(): String? {
        return when (val selection = selectStartupBundle(applyStagedOverride = false)) {
            is StartupBundleSelection.Override ->
                paths.reactNativeBundlePathForOverride(selection.path)

            is StartupBundleSelection.Bundled -> null
        }
    }

    /**
     * Throws when the bundled version.json is unreadable, before any state changes. The current
     * build is recorded before the comparison, so a build change clears overrides only once. With
     * "41:1.2.0" stored and "42:1.3.0" running, all overrides are cleared and the bundled bundle
     * is returned. A missing record also clears overrides, but only if some override state exists.
     */
    fun selectStartupBundle(applyStagedOverride: Boolean = true): StartupBundleSelection {
        val bundledVersion = requireBundledVersion()
        cleanupAbandonedDownloadArtifacts()

        // Overrides are tied to the native build they were downloaded for; drop them when it changes.
        val lastNativeBuildVersion = store.lastNativeBuildVersion
        val hasAnyOverrideState = store.acceptedOverridePath != null || store.stagedOverridePath != null
        store.lastNativeBuildVersion = nativeBuildVersion
        if (
            (lastNativeBuildVersion != null && lastNativeBuildVersion != nativeBuildVersion) ||
            (lastNativeBuildVersion == null && hasAnyOverrideState)
        ) {
            val reason = if (lastNativeBuildVersion == null) {
                "missing_native_build_record"
            } else {
                "native_build_changed"
            }
            clearOverrides(reason = reason)
            return StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
        }

        return selectAcceptedOverrideOrBundled(
            bundledVersion = bundledVersion,
            applyStagedOverride = applyStagedOverride
        )
    }

    /**
     * A staged override is preferred only when applyStagedOverride is set and stagedReadyVersion
     * still accepts it. That check runs only in this case and may clear an invalid staged entry.
     * Otherwise the accepted override is used, and the bundled bundle when neither applies.
     */
    private fun selectAcceptedOverrideOrBundled(
        bundledVersion: String,
        applyStagedOverride: Boolean
    ): StartupBundleSelection {
        val stagedPath = store.stagedOverridePath
        if (applyStagedOverride && stagedPath != null && stagedReadyVersion() != null) {
            return selectOverrideOrBundled(
                candidatePath = stagedPath,
                bundledVersion = bundledVersion,
                applyStaged = true
            )
        }

        val acceptedPath = store.acceptedOverridePath
        if (acceptedPath != null) {
            return selectOverrideOrBundled(
                candidatePath = acceptedPath,
                bundledVersion = bundledVersion,
                applyStaged = false
            )
        }

        if (store.stagedOverridePath != null && applyStagedOverride) {
            return selectOverrideOrBundled(
                candidatePath = requireNotNull(store.stagedOverridePath),
                bundledVersion = bundledVersion,
                applyStaged = true
            )
        }

        return StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
    }

    /**
     * Any failure clears all overrides, not only the candidate, and falls back to bundled. The
     * checks are: folder missing, version.json unreadable, version ranked below bundled, or
     * incomplete contents. On success the candidate becomes the accepted path, and every other
     * folder is removed except a still-valid staged one.
     */
    private fun selectOverrideOrBundled(
        candidatePath: String,
        bundledVersion: String,
        applyStaged: Boolean
    ): StartupBundleSelection {
        if (!files.folderExists(candidatePath)) {
            logger.log("launch.fallback_to_bundled", mapOf("version" to candidatePath.pathVersion(), "reason" to "folder_missing"))
            clearOverrides(reason = "override_folder_missing")
            return StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
        }

        return when (val versionResult = readBundleVersion(candidatePath)) {
            is VersionReadResult.Ok -> {
                // The bundled version acts as a floor: an override that isMobileJsVersionLowerThan
                // ranks below it is discarded in favour of the bundled bundle.
                if (versionResult.version.isMobileJsVersionLowerThan(bundledVersion)) {
                    logger.log(
                        "launch.fallback_to_bundled",
                        mapOf(
                            "version" to versionResult.version,
                            "bundledVersion" to bundledVersion,
                            "reason" to "override_older_than_bundled"
                        )
                    )
                    clearOverrides(reason = "override_older_than_bundled")
                    StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
                } else if (!validateReadyOverride(candidatePath, versionResult.version)) {
                    logger.log(
                        "launch.fallback_to_bundled",
                        mapOf(
                            "version" to versionResult.version,
                            "reason" to readyOverrideValidationFailure(candidatePath, versionResult.version)
                        )
                    )
                    clearOverrides(reason = "override_invalid")
                    StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
                } else {
                    store.acceptedOverridePath = candidatePath
                    // The staged pointer is dropped when it was just applied, or when it names the
                    // same folder that is now accepted.
                    if (applyStaged || store.stagedOverridePath == candidatePath) {
                        store.stagedOverridePath = null
                    }
                    cleanupOverridesKeeping(overridePathsToKeep(candidatePath))
                    logger.log("launch.selected_override", mapOf("version" to versionResult.version))
                    StartupBundleSelection.Override(candidatePath, versionResult.version)
                }
            }

            VersionReadResult.Missing,
            is VersionReadResult.Invalid -> {
                logger.log(
                    "launch.fallback_to_bundled",
                    mapOf(
                        "version" to candidatePath.pathVersion(),
                        "reason" to versionResult.failureReason()
                    )
                )
                clearOverrides(reason = "override_version_invalid")
                StartupBundleSelection.Bundled(paths.bundledBundlePath, bundledVersion)
            }
        }
    }

    private fun validateReadyOverride(path: String, expectedVersion: String): Boolean {
        return readyOverrideValidationFailure(path, expectedVersion) == null
    }

    /**
     * Returns the first failing check's reason, or null when the folder is usable. The checks run
     * in order: folder, version.json, version equality, index.html, then the React Native bundle
     * file. For example, a folder expected to hold "x" whose version.json says "y" gives
     * "version_mismatch", even if both files are present.
     */
    private fun readyOverrideValidationFailure(path: String, expectedVersion: String): String? {
        if (!files.folderExists(path)) return "folder_missing"
        val versionResult = readBundleVersion(path)
        val indexPath = files.join(path, "index.html")
        val reactNativeBundlePath = paths.reactNativeBundlePathForOverride(path)
        return when (versionResult) {
            is VersionReadResult.Ok -> {
                if (versionResult.version != expectedVersion) {
                    "version_mismatch"
                } else if (!files.fileExists(indexPath)) {
                    "index_missing"
                } else if (!files.fileExists(reactNativeBundlePath)) {
                    "react_native_bundle_missing"
                } else {
                    null
                }
            }

            VersionReadResult.Missing,
            is VersionReadResult.Invalid -> versionResult.failureReason()
        }
    }

    /**
     * A valid staged override is kept next to the selected one, so a downloaded but not yet
     * accepted update survives startup cleanup. An invalid staged folder is deleted and its
     * pointer cleared.
     */
    private fun overridePathsToKeep(selectedPath: String): Set<String> {
        val stagedPath = store.stagedOverridePath
        if (stagedPath != null && validateReadyOverridePath(stagedPath)) {
            return setOf(selectedPath, stagedPath)
        }
        if (stagedPath != null) {
            files.deleteFolder(stagedPath)
            store.stagedOverridePath = null
            logger.log(
                "staged.cleared",
                mapOf("version" to stagedPath.pathVersion(), "reason" to "invalid_during_cleanup")
            )
        }
        return setOf(selectedPath)
    }

    /**
     * Validates against the version the folder itself declares, since no expected version is known
     * here.
     */
    private fun validateReadyOverridePath(path: String): Boolean {
        return when (val versionResult = readBundleVersion(path)) {
            is VersionReadResult.Ok -> validateReadyOverride(path, versionResult.version)
            VersionReadResult.Missing,
            is VersionReadResult.Invalid -> false
        }
    }

    /**
     * Membership is a plain string comparison on the joined path. A kept path must therefore be
     * spelled exactly as files.join builds it, or its folder is deleted.
     */
    private fun cleanupOverridesKeeping(selectedPaths: Set<String>) {
        cleanupAbandonedDownloadArtifacts()
        files.listFolders(paths.overridesRootPath).forEach { name ->
            val path = files.join(paths.overridesRootPath, name)
            if (path !in selectedPaths) {
                files.deleteFolder(path)
                logger.log("override.deleted", mapOf("version" to path.pathVersion(), "reason" to "cleanup"))
            }
        }
    }

    /**
     * Resolves the zip still in use first; that lookup can itself clear a stale pending record. It
     * then deletes partial extraction folders under the overrides root and temp zips in both
     * roots, sparing only the active zip.
     */
    private fun cleanupAbandonedDownloadArtifacts() {
        val activePendingZipPath = activePendingDownloadZipPath()
        files.listFolders(paths.overridesRootPath)
            .filter { folder -> folder.isPartialDownloadArtifact() }
            .forEach { folder ->
                val path = files.join(paths.overridesRootPath, folder)
                files.deleteFolder(path)
                logger.log("download.artifact_deleted", mapOf("kind" to "partial_folder", "name" to folder))
            }
        cleanupAbandonedZipFiles(paths.overridesRootPath, activePendingZipPath)
        paths.downloadRootPath?.let { downloadRoot ->
            cleanupAbandonedZipFiles(downloadRoot, activePendingZipPath)
        }
    }

    /**
     * error() throws IllegalStateException, which propagates through selectStartupBundle,
     * currentJsVersion and versionInfo.
     */
    private fun requireBundledVersion(): String {
        return when (val versionResult = readBundleVersion(paths.bundledBundlePath)) {
            is VersionReadResult.Ok -> versionResult.version
            VersionReadResult.Missing -> error("Bundled version.json is missing")
            is VersionReadResult.Invalid -> error("Bundled version.json is invalid")
        }
    }

    /**
     * Missing means readText returned null. Invalid means the content is not a JSON object, has no
     * non-blank "current", or fails the version format check.
     */
    private fun readBundleVersion(bundlePath: String): VersionReadResult {
        val versionPath = files.join(bundlePath, "version.json")
        val content = files.readText(versionPath) ?: return VersionReadResult.Missing
        val version = extractCurrentVersion(content) ?: return VersionReadResult.Invalid
        if (!version.isValidMobileJsVersion()) return VersionReadResult.Invalid
        return VersionReadResult.Ok(version)
    }

    /**
     * A missing "current" key gives an empty string from optString, which takeIf turns into null.
     * A body that is not a JSON object throws JSONException, which also maps to null.
     */
    private fun extractCurrentVersion(value: String): String? {
        return try {
            JSONObject(value)
                .optString("current")
                .takeIf { it.isNotBlank() }
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Only names shaped like the temp zips are touched, "mobile-js-update-" followed by anything
     * and ending in ".zip". Other files in either root are left alone.
     */
    private fun cleanupAbandonedZipFiles(rootPath: String, pendingZipPath: String?) {
        files.listFiles(rootPath)
            .filter { name -> name.startsWith(TEMP_ZIP_PREFIX) && name.endsWith(TEMP_ZIP_SUFFIX) }
            .forEach { name ->
                val path = files.join(rootPath, name)
                if (path != pendingZipPath) {
                    files.deleteFile(path)
                    logger.log("download.artifact_deleted", mapOf("kind" to "temp_zip", "name" to name))
                }
            }
    }

    /**
     * The zip path counts as active only while the download is pending, running, paused or
     * successful. A record without a zip path, or whose download failed or vanished, is cleared. A
     * zip from a failed download is deleted as well.
     */
    private fun activePendingDownloadZipPath(): String? {
        val downloadId = store.pendingDownloadId ?: return null
        val zipPath = store.pendingDownloadZipPath
        if (zipPath == null) {
            clearPendingDownload(deleteZip = false, removeDownloadManagerEntry = true)
            return null
        }
        return when (downloader.queryDownload(downloadId)?.kind) {
            MobileJsDownloadStatusKind.Pending,
            MobileJsDownloadStatusKind.Running,
            MobileJsDownloadStatusKind.Paused,
            MobileJsDownloadStatusKind.Successful -> zipPath

            MobileJsDownloadStatusKind.Failed,
            null -> {
                clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
                null
            }
        }
    }

    /**
     * A pending download is reused only if version, url and target path all match the candidate.
     * Otherwise it is cancelled and its zip deleted. A paused download returns InProgress at once
     * without polling. A failed or vanished one is cleared and logged as a retry, so the caller
     * enqueues again.
     */
    private fun pendingDownloadFor(candidate: JsUpdateCandidateAction.DownloadRequired): PendingDownloadResult {
        val downloadId = store.pendingDownloadId ?: return PendingDownloadResult.None
        val sameTarget =
            store.pendingDownloadVersion == candidate.version &&
                store.pendingDownloadUrl == candidate.url &&
                store.pendingDownloadTargetPath == candidate.targetPath
        if (!sameTarget) {
            clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
            return PendingDownloadResult.None
        }

        val status = downloader.queryDownload(downloadId)
        return when (status?.kind) {
            MobileJsDownloadStatusKind.Pending,
            MobileJsDownloadStatusKind.Running -> awaitPendingDownload(candidate.version)

            MobileJsDownloadStatusKind.Paused -> {
                logger.log(
                    "download.in_progress",
                    mapOf("version" to candidate.version, "status" to "paused")
                )
                PendingDownloadResult.InProgress
            }

            MobileJsDownloadStatusKind.Successful -> PendingDownloadResult.Completed

            MobileJsDownloadStatusKind.Failed,
            null -> {
                logger.log(
                    "download.retrying",
                    mapOf(
                        "version" to candidate.version,
                        "reason" to (if (status == null) "missing" else status.reason.downloadFailureReason())
                    )
                )
                clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
                PendingDownloadResult.None
            }
        }
    }

    /**
     * Clears any earlier record and deletes a leftover file at the zip destination before
     * enqueueing. The store is written only after the downloader returns a non-negative id.
     */
    private fun enqueueDownload(candidate: JsUpdateCandidateAction.DownloadRequired) {
        clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
        File(downloadZipPathForVersion(candidate.version)).delete()
        val downloadId = downloader.enqueueDownload(candidate.url, File(downloadZipPathForVersion(candidate.version)))
        if (downloadId < 0L) {
            throw IOException("DownloadManager failed to enqueue mobile JS update")
        }

        store.pendingDownloadId = downloadId
        store.pendingDownloadVersion = candidate.version
        store.pendingDownloadUrl = candidate.url
        store.pendingDownloadTargetPath = candidate.targetPath
        store.pendingDownloadZipPath = downloadZipPathForVersion(candidate.version)
        logger.log("download.enqueued", mapOf("version" to candidate.version, "downloadId" to downloadId))
    }

    /**
     * Polls once per DOWNLOAD_POLL_INTERVAL_MS until success, failure, pause or the deadline. The
     * deadline restarts on every call, so each caller waits at most 900,000 ms. A null status
     * means the entry is gone, so the record and zip are cleared without asking the downloader to
     * remove it.
     */
    private fun awaitPendingDownload(version: String): PendingDownloadResult {
        val downloadId = store.pendingDownloadId ?: return PendingDownloadResult.None
        val deadline = System.currentTimeMillis() + DOWNLOAD_TIMEOUT_MS
        while (true) {
            val status = downloader.queryDownload(downloadId)
            when (status?.kind) {
                MobileJsDownloadStatusKind.Successful -> return PendingDownloadResult.Completed
                MobileJsDownloadStatusKind.Failed -> {
                    logger.log(
                        "download.failed",
                        mapOf("version" to version, "reason" to status.reason.downloadFailureReason())
                    )
                    clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
                    return PendingDownloadResult.None
                }

                MobileJsDownloadStatusKind.Pending,
                MobileJsDownloadStatusKind.Running -> {
                    if (System.currentTimeMillis() >= deadline) {
                        logger.log(
                            "download.in_progress",
                            mapOf("version" to version, "status" to status.kind.name)
                        )
                        return PendingDownloadResult.InProgress
                    }
                    sleepForDownloadPolling()
                }

                MobileJsDownloadStatusKind.Paused -> {
                    logger.log(
                        "download.in_progress",
                        mapOf(
                            "version" to version,
                            "status" to "paused",
                            "reason" to status.reason.downloadPauseReason()
                        )
                    )
                    return PendingDownloadResult.InProgress
                }

                null -> {
                    clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = false)
                    return PendingDownloadResult.None
                }
            }
        }
    }

    /**
     * Prefers the recorded zip path and derives one from the version only when none is stored; the
     * derived path needs a download root. Extraction exceptions propagate. Only after a successful
     * extraction is the pending record and its zip removed and the folder registered, which stages
     * it.
     */
    private fun extractAndRegisterDownloadedOverride(
        version: String,
        targetPath: String
    ): DownloadedOverrideRegistration {
        val zipPath = store.pendingDownloadZipPath ?: downloadZipPathForVersion(version)
        extractDownloadedZip(File(zipPath), version, targetPath)
        clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
        logger.log("download.extracted", mapOf("version" to version))
        return registerDownloadedOverride(version)
    }

    /**
     * Turns any extraction or registration exception into NotReady. It deletes the target folder
     * and the pending download, so nothing half-built stays selectable.
     */
    private fun extractAndRegisterDownloadedOverrideOrClear(
        version: String,
        targetPath: String
    ): DownloadedOverrideRegistration {
        return try {
            extractAndRegisterDownloadedOverride(version, targetPath)
        } catch (e: Exception) {
            logger.log("download.failed", e.jsUpdateErrorData() + mapOf("version" to version))
            File(targetPath).deleteRecursively()
            clearPendingDownload(deleteZip = true, removeDownloadManagerEntry = true)
            DownloadedOverrideRegistration.NotReady
        }
    }

    /**
     * The overrides root must exist before the partial folder is created inside it.
     */
    private fun extractDownloadedZip(zipFile: File, version: String, targetPath: String) {
        val overridesRoot = File(paths.overridesRootPath)
        if (!overridesRoot.exists() && !overridesRoot.mkdirs()) {
            throw IOException("Failed to create ${overridesRoot.absolutePath}")
        }

        // Extract into a sibling folder first so a half-written override is never picked up.
        val target = File(targetPath)
        // The partial folder is "<target>.__partial", which cleanupAbandonedDownloadArtifacts
        // recognises and deletes if the process stops mid-extraction.
        val partial = File("$targetPath$PARTIAL_FOLDER_SUFFIX")
        try {
            partial.deleteRecursively()
            extractZip(zipFile, partial)
            // renameTo does not overwrite a directory, so an old target is removed first.
            target.deleteRecursively()
            if (!partial.renameTo(target)) {
                throw IOException("Failed to move ${partial.absolutePath} to ${target.absolutePath}")
            }
        } catch (e: Exception) {
            partial.deleteRecursively()
            target.deleteRecursively()
            throw e
        }
    }

    /**
     * The flags control only the external effects: removing the downloader entry and deleting the
     * zip, the latter only if a path is recorded. All five pending fields are always reset.
     */
    private fun clearPendingDownload(deleteZip: Boolean, removeDownloadManagerEntry: Boolean) {
        val downloadId = store.pendingDownloadId
        if (removeDownloadManagerEntry && downloadId != null) {
            downloader.removeDownload(downloadId)
        }
        if (deleteZip) {
            store.pendingDownloadZipPath?.let(files::deleteFile)
        }
        store.pendingDownloadId = null
        store.pendingDownloadVersion = null
        store.pendingDownloadUrl = null
        store.pendingDownloadTargetPath = null
        store.pendingDownloadZipPath = null
    }

    /**
     * Throws IllegalStateException when the external download directory is unavailable. Otherwise
     * it gives "<downloadRoot>/mobile-js-update-<version>.zip", the pattern that
     * cleanupAbandonedZipFiles matches.
     */
    private fun downloadZipPathForVersion(version: String): String {
        val downloadRoot = checkNotNull(paths.downloadRootPath) { "Download root unavailable" }
        return files.join(downloadRoot, "$TEMP_ZIP_PREFIX$version$TEMP_ZIP_SUFFIX")
    }

    /**
     * Restores the interrupt flag before wrapping, so callers further up still see the
     * interruption; downloadJsUpdate's catch turns it into NotReady.
     */
    private fun sleepForDownloadPolling() {
        try {
            Thread.sleep(DOWNLOAD_POLL_INTERVAL_MS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw RuntimeException("Download interrupted", e)
        }
    }

    /**
     * Each entry is canonicalised and must resolve to the output directory or below it. With
     * output "/o/v.__partial", entry "../x" resolves to "/o/x" and throws. The separator in the
     * prefix test also rejects a sibling such as "/o/v.__partial2/x", which a bare startsWith
     * would let through.
     */
    private fun extractZip(zipFile: File, outputDirectory: File) {
        val canonicalOutputDirectory = outputDirectory.canonicalFile
        if (!canonicalOutputDirectory.exists() && !canonicalOutputDirectory.mkdirs()) {
            throw IOException("Failed to create ${canonicalOutputDirectory.absolutePath}")
        }

        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Reject entries whose path would resolve outside the output directory.
                val targetFile = File(canonicalOutputDirectory, entry.name).canonicalFile
                val insideOutput = targetFile == canonicalOutputDirectory ||
                    targetFile.path.startsWith(canonicalOutputDirectory.path + File.separator)
                if (!insideOutput) {
                    throw IOException("Unsafe zip entry ${entry.name}")
                }

                if (entry.isDirectory) {
                    if (!targetFile.exists() && !targetFile.mkdirs()) {
                        throw IOException("Failed to create ${targetFile.absolutePath}")
                    }
                } else {
                    // Creates missing parent directories for file entries whose directory entries
                    // are absent from the archive or come later.
                    targetFile.parentFile?.mkdirs()
                    targetFile.outputStream().use { output ->
                        zip.copyTo(output)
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    /**
     * POSTs to "<base>/capacitor_updates/check/android", dropping one trailing slash from the
     * base. Everything is sent as headers with no body. The user id header goes out only when
     * non-empty, and created-at only alongside it. The native version header comes from
     * MOBILE_NATIVE_VERSION, not from the build string used to invalidate overrides.
     */
    private fun requestUpdateCheck(checkBaseUrl: String, currentJsVersion: String): ServerCheckResponse {
        val url = URL("${checkBaseUrl.removeSuffix("/")}/capacitor_updates/check/$PLATFORM")
        val connection = url.openConnection() as HttpURLConnection
        try {
            val userId = store.userId
            val userCreatedAt = store.userCreatedAt
            logger.log(
                "check.started",
                mapOf(
                    "platform" to PLATFORM,
                    "currentJsVersion" to currentJsVersion,
                    "nativeVersion" to BuildConfig.MOBILE_NATIVE_VERSION,
                    "backendHost" to url.host,
                    "hasUserId" to (userId != null),
                    "hasUserCreatedAt" to (userCreatedAt != null)
                )
            )
            connection.requestMethod = "POST"
            connection.connectTimeout = CHECK_TIMEOUT_MS
            connection.readTimeout = CHECK_TIMEOUT_MS
            connection.setRequestProperty(
                "cap_zendavex_native_version",
                BuildConfig.MOBILE_NATIVE_VERSION
            )
            connection.setRequestProperty("js_bundle_version", currentJsVersion)
            if (!userId.isNullOrEmpty()) {
                connection.setRequestProperty("cap_zendavex_user_id", userId)
                userCreatedAt?.let {
                    connection.setRequestProperty("cap_zendavex_user_created_at", it.toString())
                }
            }

            // For a non-2xx status the body is not read. An empty string is passed on, and
            // parseServerCheckResponse throws on the status.
            val status = connection.responseCode
            val json = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                ""
            }
            return parseServerCheckResponse(status, json)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Throws IOException for non-2xx statuses and JSONException for a body that is not a JSON
     * object. A missing "major" counts as false. This parser only ever yields Success;
     * classification decides whether that means no update.
     */
    internal fun parseServerCheckResponse(status: Int, body: String): ServerCheckResponse {
        if (status !in 200..299) {
            throw IOException("Mobile JS update check failed with HTTP $status")
        }
        val json = JSONObject(body)
        return ServerCheckResponse.Success(
            major = json.optBoolean("major", false),
            version = json.optionalJsonString("version"),
            url = json.optionalJsonString("url")
        )
    }

    /**
     * An absent key, a JSON null, or a blank value all give null. Non-string values are
     * stringified, so a numeric version of 3 becomes "3".
     */
    private fun JSONObject.optionalJsonString(name: String): String? {
        val value = opt(name)
        return if (value == null || value == JSONObject.NULL) {
            null
        } else {
            value.toString().takeIf { it.isNotBlank() }
        }
    }

    /**
     * Takes the last path segment for log fields, for example ".../overrides/1.2.3/" gives
     * "1.2.3".
     */
    private fun String.pathVersion(): String {
        return trimEnd('/').substringAfterLast("/")
    }

    /**
     * "none" for Ok is never expected, because callers use this only on Missing or Invalid
     * results.
     */
    private fun VersionReadResult.failureReason(): String {
        return when (this) {
            VersionReadResult.Missing -> "version_json_missing"
            is VersionReadResult.Invalid -> "version_json_invalid"
            is VersionReadResult.Ok -> "none"
        }
    }

    /**
     * Only the download host is logged, never the full update url.
     */
    private fun UpdateCheckClassification.logData(): Map<String, Any?> {
        return when (this) {
            UpdateCheckClassification.NoUpdate -> mapOf("kind" to "no_update")
            UpdateCheckClassification.CheckFailed -> mapOf("kind" to "check_failed")
            is UpdateCheckClassification.NativeRequired -> mapOf(
                "kind" to "native_required",
                "nativeVersion" to nativeVersion
            )

            is UpdateCheckClassification.JsUpdate -> mapOf(
                "kind" to "js_update",
                "version" to version,
                "downloadHost" to url.downloadHost()
            )
        }
    }

    /**
     * Returns null for a string that URL cannot parse, so a malformed url still leaves the log
     * entry intact.
     */
    private fun String.downloadHost(): String? {
        return try {
            URL(this).host
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Maps DownloadManager error codes to log labels. Null and ERROR_UNKNOWN give "unknown", and
     * any other code is kept numerically, for example 404 becomes "code_404".
     */
    private fun Int?.downloadFailureReason(): String {
        return when (this) {
            DownloadManager.ERROR_CANNOT_RESUME -> "cannot_resume"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "device_not_found"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "file_already_exists"
            DownloadManager.ERROR_FILE_ERROR -> "file_io_error"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "http_data_error"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "insufficient_space"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too_many_redirects"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "unhandled_http_code"
            DownloadManager.ERROR_UNKNOWN,
            null -> "unknown"

            else -> "code_${this}"
        }
    }

    /**
     * Same scheme for pause reasons: a null reason is "unknown", and unmapped codes become
     * "code_<n>".
     */
    private fun Int?.downloadPauseReason(): String {
        return when (this) {
            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "queued_for_wifi"
            DownloadManager.PAUSED_UNKNOWN -> "unknown"
            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting_for_network"
            DownloadManager.PAUSED_WAITING_TO_RETRY -> "waiting_to_retry"
            null -> "unknown"
            else -> "code_${this}"
        }
    }

    /**
     * The current ".__partial" suffix always marks leftovers. The older ".partial" suffix counts
     * only when the whole name is not a valid version, so a folder named by a valid version is
     * never swept as partial.
     */
    private fun String.isPartialDownloadArtifact(): Boolean {
        return endsWith(PARTIAL_FOLDER_SUFFIX) ||
            (endsWith(LEGACY_PARTIAL_FOLDER_SUFFIX) && !isValidMobileJsVersion())
    }

    companion object {
        const val BUNDLED_BUNDLE_PATH = "public"
        private const val TAG = "MobileJsUpdater"
        private const val PLATFORM = "android"
        private const val OVERRIDES_FOLDER = "mobile_js_bundle_overrides"
        private const val DOWNLOADS_FOLDER = "mobile_js_update_downloads"
        private const val PARTIAL_FOLDER_SUFFIX = ".__partial"
        private const val LEGACY_PARTIAL_FOLDER_SUFFIX = ".partial"
        private const val TEMP_ZIP_PREFIX = "mobile-js-update-"
        private const val TEMP_ZIP_SUFFIX = ".zip"
        /**
         * 20 seconds, applied separately to connecting and to reading the reply.
         */
        private const val CHECK_TIMEOUT_MS = 20_000
        private const val DOWNLOAD_POLL_INTERVAL_MS = 1_000L
        /**
         * 15 × 60 × 1000 = 900,000 ms, the longest single wait in awaitPendingDownload before
         * reporting InProgress.
         */
        private const val DOWNLOAD_TIMEOUT_MS = 15 * 60 * 1000
    }
}
