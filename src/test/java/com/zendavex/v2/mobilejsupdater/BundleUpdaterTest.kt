/*
 * Runs BundleUpdater against a local update backend that serves zips from a temporary folder. The
 * tests check which JS bundle the app starts from, what is staged and what the native log records.
 * Each test publishes a versioned zip, then calls launchAndCheck to select a startup bundle, check
 * for an update and download it. It then inspects the outcome through a new BundleUpdater. The
 * bundled version in these assertions is 1.30.6, so 1.31.x is newer and 1.29.0 is older.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.Context
import com.zendavex.v2.host.UpdateBackendStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BundleUpdaterTest {
    @get:Rule val temp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var bundles: File
    private lateinit var backend: UpdateBackendStandIn

    @Before fun setUp() {
        bundles = temp.newFolder("bundles")
        backend = UpdateBackendStandIn(bundles)
    }

    @After fun tearDown() = backend.close()

    /**
     * The folder where an accepted or started-from bundle is expected to sit, one folder per
     * version.
     */
    private fun overrideDir(version: String) =
        File(context.noBackupFilesDir, "mobile_js_bundle_overrides/$version")

    /** Publishes a bundle zip on the backend; [omit] leaves one of its files out. */
    private fun publish(version: String, omit: String? = null) {
        // Subtracting a key list from the map drops the omitted file; a null omit leaves all three
        // files.
        val files = mapOf(
            "index.html" to "<html></html>",
            "version.json" to """{"current":"$version"}""",
            "react_native/index.android.bundle" to "// rn $version",
        ) - listOfNotNull(omit)
        ZipOutputStream(File(bundles, "$version.zip").outputStream()).use { zip ->
            files.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    /** What the app does on a launch (MainActivity) and then in its update check (BundleUpdateLifecycle). */
    private fun launchAndCheck(): Pair<StartupBundleSelection, DownloadedOverrideRegistration?> {
        val updater = BundleUpdater(context)
        val selection = updater.selectStartupBundle()
        // checkForUpdate and downloadJsUpdate suspend, so each one runs to completion before the
        // next step.
        val check = runBlocking { updater.checkForUpdate(backend.baseUrl, selection.currentJsVersion) }
        // Only a JsUpdate classification is downloaded; any other result returns a null
        // registration.
        val registration = (check as? UpdateCheckClassification.JsUpdate)?.let {
            runBlocking { updater.downloadJsUpdate(it) }
        }
        return selection to registration
    }

    private fun loggedEvents(): List<String> {
        val logs = JsUpdateLogger.entries(context)
        // Keeps only the event names, in log order.
        return (0 until logs.length()).map { logs.getJSONObject(it).getString("event") }
    }

    @Test fun newerBundleIsDownloadedStagedAndStartedFrom() {
        publish("1.31.0")
        val (first, registration) = launchAndCheck()
        assertEquals(StartupBundleSelection.Bundled("public", "1.30.6"), first)
        assertEquals(DownloadedOverrideRegistration.ReadyToPrompt("1.31.0"), registration)

        val updater = BundleUpdater(context)
        assertEquals(MobileJsUpdateUiState.JsUpdateReady("1.31.0"), updater.stagedUpdateUiState())
        // Before selectStartupBundle runs on this instance, no React Native file is offered; once
        // it selects the override, the file inside that folder is returned.
        assertNull(updater.selectStartupReactNativeBundleFile())

        val override = overrideDir("1.31.0")
        assertEquals(StartupBundleSelection.Override(override.path, "1.31.0"), updater.selectStartupBundle())
        assertEquals("<html></html>", File(override, "index.html").readText())
        val rnBundle = File(override, "react_native/index.android.bundle")
        assertEquals(rnBundle.path, updater.selectStartupReactNativeBundleFile())
        assertEquals("// rn 1.31.0", rnBundle.readText())
        assertEquals(MobileJsVersionInfo("1.30.6", "1.31.0"), updater.versionInfo())

        // Once it runs, the backend offers nothing more and the native log tells the whole run.
        val (_, again) = launchAndCheck()
        assertNull(again)
        val events = loggedEvents()
        val run = listOf("check.started", "download.enqueued", "download.extracted", "staged.ready", "launch.selected_override")
        // Filtering to the listed events and dropping repeats checks that their first occurrences
        // come in this order.
        assertEquals(run, events.filter { it in run }.distinct())
    }

    @Test fun acceptingReadyBundleKeepsItAndRelaunches() {
        publish("1.31.0")
        launchAndCheck()
        var relaunches = 0
        // A version that is not the staged one, or one that steps outside its folder, is refused
        // without calling relaunch.
        assertFalse(BundleUpdateLifecycle.acceptReadyUpdate(context, "1.32.0") { relaunches++ })
        assertFalse(BundleUpdateLifecycle.acceptReadyUpdate(context, "../1.31.0") { relaunches++ })
        assertEquals(0, relaunches)

        assertTrue(BundleUpdateLifecycle.acceptReadyUpdate(context, "1.31.0") { relaunches++ })
        assertEquals(1, relaunches)
        val updater = BundleUpdater(context)
        // Accepting clears the staged version and makes 1.31.0 current.
        assertNull(updater.stagedReadyVersion())
        assertEquals("1.31.0", updater.currentJsVersion())
        assertEquals(overrideDir("1.31.0").path, updater.selectStartupBundle().path)
    }

    @Test fun olderOrInvalidVersionIsRefused() {
        // A zip that is not a bundle gives no registration.
        File(bundles, "latest.zip").writeText("not a bundle")
        assertNull(launchAndCheck().second)
        File(bundles, "latest.zip").delete()

        // An older bundle can be downloaded, but the app never starts from it.
        publish("1.29.0")
        assertEquals(DownloadedOverrideRegistration.ReadyToPrompt("1.29.0"), launchAndCheck().second)
        // The older download is registered, but startup stays on the bundled build and no override
        // folder appears.
        assertEquals(StartupBundleSelection.Bundled("public", "1.30.6"), BundleUpdater(context).selectStartupBundle())
        assertFalse(overrideDir("1.29.0").exists())
    }

    @Test fun bundleMissingAFileIsRejected() {
        val cases = listOf(
            "index.html" to "index_missing",
            "version.json" to "version_json_missing",
            "react_native/index.android.bundle" to "react_native_bundle_missing",
        )
        // Each case uses its own patch version, so every one is newer than the bundled build and
        // gets its own folder.
        cases.forEachIndexed { i, (omitted, reason) ->
            val version = "1.31.$i"
            publish(version, omit = omitted)
            // The omitted file names the failing case in the assertion message.
            assertEquals(omitted, DownloadedOverrideRegistration.NotReady, launchAndCheck().second)
            assertFalse(omitted, overrideDir(version).exists())
            assertEquals(MobileJsUpdateUiState.None, BundleUpdater(context).stagedUpdateUiState())
            val logs = JsUpdateLogger.entries(context)
            // The newest log entry records why registration stopped.
            val last = logs.getJSONObject(logs.length() - 1)
            assertEquals("register.not_ready", last.getString("event"))
            assertEquals(reason, last.getJSONObject("data").getString("reason"))
        }
    }

    @Test fun failedCheckLeavesStateAsItWas() {
        publish("1.31.0")
        launchAndCheck()
        publish("1.32.0")
        val updater = BundleUpdater(context)
        // Both outage statuses make the check fail, and the already staged 1.31.0 stays ready each
        // time.
        for (status in listOf(500, 200)) {
            backend.outageStatus = status
            assertEquals(UpdateCheckClassification.CheckFailed, runBlocking { updater.checkForUpdate(backend.baseUrl, "1.30.6") })
            assertEquals(MobileJsUpdateUiState.JsUpdateReady("1.31.0"), updater.readyUpdateUiState())
        }
        // 1.32.0 was published but never downloaded.
        assertFalse(overrideDir("1.32.0").exists())
    }

    @Test fun newNativeBuildClearsOverrides() {
        publish("1.31.0")
        launchAndCheck()
        assertTrue(BundleUpdater(context).selectStartupBundle() is StartupBundleSelection.Override)

        // The overrides were downloaded under an earlier native build than the one now starting.
        context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
            .putString("mobileJsUpdaterLastNativeBuildVersion", "24400:1.29.0").commit()
        // Because the recorded native build differs from the running one, this updater's
        // selectStartupBundle drops the overrides.
        val updater = BundleUpdater(context)
        assertEquals(StartupBundleSelection.Bundled("public", "1.30.6"), updater.selectStartupBundle())
        assertFalse(overrideDir("1.31.0").exists())
        // The React Native override is dropped along with them.
        assertNull(updater.selectStartupReactNativeBundleFile())
    }
}
