/*
 * Ties over-the-air JavaScript bundle updates to the app lifecycle. Launch, readiness, user
 * changes and resumes each trigger an update check, and the resulting UI state goes to a single
 * listener. Each check runs on an IO coroutine through BundleUpdater and falls back to a Play
 * Store version check when no bundle state applies, then finishes on the main dispatcher. Shared
 * fields track the running check, a queued forced check, throttle timing and the loaded JS
 * version. A staged update is applied when the user accepts it, or automatically after a long
 * background period.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.zendavex.v2.AppDataStore
import com.zendavex.v2.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object BundleUpdateLifecycle {
  private const val TAG = "BundleUpdateLifecycle"
  /**
   * Non-forced checks that start within 30 seconds of the previous check's start are skipped.
   */
  private const val CHECK_THROTTLE_MS = 30_000L
  /**
   * One hour: resuming after at least this long in the background tries to apply a staged update.
   */
  private const val AUTO_APPLY_AFTER_BACKGROUND_MS = 60 * 60 * 1000L
  private const val PRODUCTION_BACKEND_URL = "https://backend.notesapp.example"
  private const val STAGING_BACKEND_URL = "https://backend-staging.notesapp.example"

  /**
   * Last published state, replayed to any listener set later.
   */
  private var state: MobileJsUpdateUiState = MobileJsUpdateUiState.None
  private var listener: ((MobileJsUpdateUiState) -> Unit)? = null
  /**
   * JS version the running app loaded; a check result computed for a different version is
   * discarded.
   */
  private var currentJsVersion: String? = null
  private var appReady = false
  private var checkInFlight = false
  /**
   * Set when a forced check arrives while another is running, so a new forced check starts once
   * the current one ends.
   */
  private var forcedCheckPending = false
  /**
   * Stays zero until the first check starts, which lets onAppReady force that first check.
   */
  private var lastCheckStartedAtMs = 0L
  /**
   * Cleared on every resume, so one background period triggers at most one auto-apply attempt.
   */
  private var backgroundedAtMs: Long? = null

  /**
   * Invokes the new listener at once with the current state, so it does not miss earlier
   * publishes.
   */
  fun setListener(listener: ((MobileJsUpdateUiState) -> Unit)?) {
    this.listener = listener
    listener?.invoke(state)
  }

  fun currentState(context: Context): MobileJsUpdateUiState {
    // A staged, ready version takes precedence over the last published state.
    return BundleUpdater(context.applicationContext).stagedReadyVersion()?.let {
      MobileJsUpdateUiState.JsUpdateReady(it)
    } ?: state
  }

  fun onLaunch(context: Context, currentJsVersion: String) {
    this.currentJsVersion = currentJsVersion
    // Not ready again until onAppReady, so resumes before then run no checks.
    appReady = false
    runUpdateCheck(context.applicationContext, force = true)
  }

  fun onUserIdChanged(context: Context) {
    runUpdateCheck(context.applicationContext, force = true)
  }

  fun onAppReady(context: Context) {
    val wasReady = appReady
    appReady = true
    JsUpdateLogger.log(context.applicationContext, "bridge.app_ready", mapOf("wasReady" to wasReady))
    // Forced only for the first readiness signal when no check has ever started; otherwise the
    // throttle applies, e.g. a launch check begun 10 s earlier makes this one skipped.
    runUpdateCheck(context.applicationContext, force = !wasReady && lastCheckStartedAtMs == 0L)
  }

  fun onBackgrounded() {
    backgroundedAtMs = System.currentTimeMillis()
  }

  fun onResumed(context: Context, relaunchApp: () -> Unit) {
    val backgroundedAt = backgroundedAtMs
    backgroundedAtMs = null
    if (backgroundedAt != null &&
        System.currentTimeMillis() - backgroundedAt >= AUTO_APPLY_AFTER_BACKGROUND_MS
    ) {
      // E.g. backgrounded at 10:00 and resumed at 11:01 makes an attempt; resuming at 10:59 does
      // not.
      autoApplyStagedUpdate(context.applicationContext, relaunchApp)
    }
    if (appReady) {
      runUpdateCheck(context.applicationContext, force = false)
    }
  }

  fun acceptReadyUpdate(context: Context, version: String, relaunchApp: () -> Unit): Boolean {
    JsUpdateLogger.log(context.applicationContext, "accept.requested", mapOf("version" to version))
    val accepted = BundleUpdater(context.applicationContext).acceptDownloadedOverride(version)
    if (accepted) {
      // Updating the version makes any in-flight result for the old version get ignored instead of
      // published.
      currentJsVersion = version
      publish(MobileJsUpdateUiState.None)
      relaunchApp()
    } else {
      // Republishing currentState shows a version that is still staged, if there is one.
      publish(currentState(context.applicationContext))
    }
    return accepted
  }

  private fun autoApplyStagedUpdate(context: Context, relaunchApp: () -> Unit) {
    val appContext = context.applicationContext
    val logger = AndroidJsUpdateLogger(appContext)
    val bundleUpdater = BundleUpdater(appContext)
    val version = bundleUpdater.stagedReadyVersion()
    logger.log("auto_apply.attempt", mapOf("version" to version))
    // A missing staged version and a rejected accept both end here and leave the state unchanged.
    if (version == null || !bundleUpdater.acceptDownloadedOverride(version)) {
      logger.log("auto_apply.not_ready", mapOf("version" to version))
      return
    }

    currentJsVersion = version
    publish(MobileJsUpdateUiState.None)
    logger.log("auto_apply.accepted", mapOf("version" to version))
    relaunchApp()
  }

  private fun publish(nextState: MobileJsUpdateUiState) {
    state = nextState
    listener?.invoke(nextState)
  }

  private fun runUpdateCheck(context: Context, force: Boolean) {
    val appContext = context.applicationContext
    val logger = AndroidJsUpdateLogger(appContext)
    val nowMs = System.currentTimeMillis()
    // A running check blocks every new one; with none running, only non-forced calls inside the
    // throttle window are skipped.
    if (checkInFlight || (!force && nowMs - lastCheckStartedAtMs < CHECK_THROTTLE_MS)) {
      if (checkInFlight && force) {
        forcedCheckPending = true
      }
      logger.log(
        "check.skipped",
        mapOf("reason" to if (checkInFlight) "in_flight" else "throttled", "force" to force)
      )
      return
    }
    val backendUrl = backendUrl(context) ?: run {
      logger.log("check.skipped", mapOf("reason" to "missing_backend_url"))
      return
    }
    // Captured before launching, so the finished result can be compared with currentJsVersion.
    val loadedJsVersion = currentJsVersion ?: BundleUpdater(context).currentJsVersion()
    // Set synchronously before the coroutine starts, so an immediate second call already sees a
    // check in flight.
    checkInFlight = true
    lastCheckStartedAtMs = nowMs

    CoroutineScope(Dispatchers.IO).launch {
      val nextState = try {
        val bundleUpdater = BundleUpdater(context)
        when (val result = bundleUpdater.checkForUpdate(backendUrl, loadedJsVersion)) {
          // NoUpdate and NativeRequired discard any pending download and report what is staged;
          // CheckFailed and NotReady keep it and report the ready state.
          UpdateCheckClassification.NoUpdate -> {
            bundleUpdater.clearPendingDownload()
            bundleUpdater.stagedUpdateUiState()
          }
          UpdateCheckClassification.CheckFailed -> {
            bundleUpdater.readyUpdateUiState()
          }
          is UpdateCheckClassification.NativeRequired -> {
            bundleUpdater.clearPendingDownload()
            bundleUpdater.stagedUpdateUiState()
          }
          is UpdateCheckClassification.JsUpdate ->
            when (val registration = bundleUpdater.downloadJsUpdate(result)) {
              is DownloadedOverrideRegistration.ReadyToPrompt ->
                MobileJsUpdateUiState.JsUpdateReady(registration.version)
              DownloadedOverrideRegistration.NotReady -> {
                bundleUpdater.readyUpdateUiState()
              }
            }
        }
      } catch (error: Exception) {
        Log.w(TAG, "Mobile JS update lifecycle failed", error)
        logger.log("lifecycle.failed", jsUpdateErrorData(error))
        // Any failure falls back to whatever ready state the updater reports.
        BundleUpdater(context).readyUpdateUiState()
      }.let { bundleChecked ->
        if (bundleChecked == MobileJsUpdateUiState.None) {
          availableStoreVersion(context)?.let { versionName ->
            MobileJsUpdateUiState.NativeRequired(versionName)
          } ?: bundleChecked
        } else {
          bundleChecked
        }
      }

      withContext(Dispatchers.Main) {
        checkInFlight = false
        // A queued forced check replaces publishing this result, and that check publishes its own
        // result later.
        if (forcedCheckPending) {
          forcedCheckPending = false
          runUpdateCheck(context, force = true)
        } else if (currentJsVersion == loadedJsVersion) {
          publish(nextState)
        } else {
          logger.log(
            "check.result_ignored",
            mapOf("runningJsVersion" to loadedJsVersion, "currentJsVersion" to currentJsVersion)
          )
        }
      }
    }
  }

  private fun availableStoreVersion(context: Context): String? =
    try {
      // Blocks for up to 10 seconds, which is acceptable only because the caller runs on the IO
      // dispatcher.
      val appUpdateInfo = Tasks.await(
        AppUpdateManagerFactory.create(context).appUpdateInfo,
        10,
        TimeUnit.SECONDS
      )
      val isAvailable =
        appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
        appUpdateInfo.availableVersionCode() > BuildConfig.VERSION_CODE
      if (isAvailable) appUpdateInfo.availableVersionCode().toString() else null
    } catch (error: Exception) {
      Log.w(TAG, "Play Store update check failed", error)
      JsUpdateLogger.log(
        context,
        "store.check.failed",
        jsUpdateErrorData(error)
      )
      // Store failures are logged and treated as no store update.
      null
    }

  private fun backendUrl(context: Context): String? {
    val configured = "https://backend.notesapp.example".trim()
    val storedBackendUrl = AppDataStore(context.applicationContext).getBackendUrl()
    // Precedence: configured value, then the stored URL, then staging when the version name
    // contains "staging", else production.
    return when {
      configured.isNotEmpty() -> configured
      !storedBackendUrl.isNullOrBlank() -> storedBackendUrl
      BuildConfig.VERSION_NAME.contains("staging") -> STAGING_BACKEND_URL
      else -> PRODUCTION_BACKEND_URL
    }
  }
}
