/*
 * Tests the MobileJsUpdater plugin: reported state, version info, the native log, readiness,
 * user-triggered checks and accepting an update. stage131 packs a 1.31.0 bundle into a zip and
 * serves it as the update backend. It then runs BundleUpdater's check from 1.30.6 and its
 * download, so a start after it finds the bundle staged. logged reads the whole native log through
 * getNativeLogs and keeps, in log order, the data of entries for one event.
 */
package com.zendavex.v2.bridge

import com.zendavex.v2.host.UpdateBackendStandIn
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.mobilejsupdater.BundleUpdater
import com.zendavex.v2.mobilejsupdater.UpdateCheckClassification
import com.zendavex.v2.testing.AppStart
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class UpdaterBridgeTest {
    /**
     * Holds the folder served as the backend's bundles; removed after each test.
     */
    @get:Rule val temp = TemporaryFolder()
    private val updater = "MobileJsUpdater"

    @After
    fun endProcess() = AppStart.freshProcess()

    /** Bundle 1.31.0 as the update backend offers it, downloaded and staged as the app's own check does. */
    private fun stage131() {
        val bundles = temp.newFolder()
        // The zip is named for its version and holds the page, a version file and the React Native
        // bundle.
        ZipOutputStream(File(bundles, "1.31.0.zip").outputStream()).use { zip ->
            mapOf("index.html" to "<html></html>", "version.json" to """{"current":"1.31.0"}""",
                "react_native/index.android.bundle" to "// rn").forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray())
            }
        }
        // Works on the Robolectric application directly, outside any plugin call.
        val bundleUpdater = BundleUpdater(RuntimeEnvironment.getApplication())
        // The backend is closed once the download is done; the cast fails the test if the check
        // does not classify 1.31.0 as a JS update.
        UpdateBackendStandIn(bundles).use { backend ->
            runBlocking { bundleUpdater.downloadJsUpdate(bundleUpdater.checkForUpdate(backend.baseUrl, "1.30.6") as UpdateCheckClassification.JsUpdate) }
        }
    }

    /** What the native log holds for [event], as the page reads it. */
    private fun AppStart.logged(event: String): List<JSONObject> {
        val logs = call(updater, "getNativeLogs").getJSONObject("data").getJSONArray("logs")
        return (0 until logs.length()).map { logs.getJSONObject(it) }.filter { it.getString("event") == event }.map { it.getJSONObject("data") }
    }

    @Test
    fun getStateTellsOfAStagedBundle() {
        val start = AppStart()
        stage131()
        // Staging after the start is enough for getState to report js_update_ready for 1.31.0.
        val state = start.call(updater, "getState").getJSONObject("data")
        assertEquals("js_update_ready", state.getString("status"))
        assertEquals("1.31.0", state.getString("version"))
    }

    @Test
    fun getVersionInfoNamesTheBundleTheAppStartedFrom() {
        AppStart() // the run the bundle is downloaded in; the next start is from it
        stage131()
        // The second start launches from the staged bundle, so jsVersion is 1.31.0 while the
        // native version stays 1.30.6.
        val info = AppStart().call(updater, "getVersionInfo").getJSONObject("data")
        assertEquals("1.30.6", info.getString("nativeVersion"))
        assertEquals("1.31.0", info.getString("jsVersion"))
    }

    @Test
    fun getNativeLogsBeginWithTheLaunchedBundle() {
        // With nothing staged, the launch is logged once, as the bundled 1.30.6.
        val launched = AppStart().logged("launch.selected_bundle").single()
        assertEquals("bundled", launched.getString("kind"))
        assertEquals("1.30.6", launched.getString("version"))
    }

    @Test
    fun notifyAppReadyIsLoggedWithWhetherItWasReady() {
        val start = AppStart()
        repeat(2) { assertTrue(start.call(updater, "notifyAppReady").getBoolean("success")) }
        // The first notifyAppReady logs wasReady false and the second logs true.
        assertEquals(listOf(false, true), start.logged("bridge.app_ready").map { it.getBoolean("wasReady") })
    }

    @Test
    fun setUserIdStartsACheckThatCarriesTheUser() {
        val start = AppStart()
        val changes = start.listen(updater, "stateChanged")
        val user = JSONObject().put("userId", "user-1").put("userCreatedAt", 1_700_000_000_000L)
        assertTrue(start.call(updater, "setUserId", user).getBoolean("success"))
        // Waiting for stateChanged makes sure the check setUserId started is done before the log
        // is read.
        start.replies(changes) // the check it started is over
        val checks = start.logged("check.started")
        // The first check.started, from startup, had no user; the second, from setUserId, carries
        // both user fields.
        assertFalse(checks[0].getBoolean("hasUserId"))
        assertTrue(checks[1].getBoolean("hasUserId"))
        assertTrue(checks[1].getBoolean("hasUserCreatedAt"))
    }

    @Test
    fun acceptReadyUpdateNeedsAVersionAndRefusesOneNotDownloaded() {
        val start = AppStart()
        val missing = start.call(updater, "acceptReadyUpdate")
        assertEquals("Missing version", missing.getJSONObject("error").getString("message"))
        val refused = start.call(updater, "acceptReadyUpdate", JSONObject().put("version", "1.31.0"))
        // A version that was never downloaded is answered in data with status not_ready, not as an
        // error.
        assertEquals("not_ready", refused.getJSONObject("data").getString("status"))
    }

    @Test
    fun stateChangedBringsTheCheckedStateToThePage() {
        val start = AppStart()
        stage131()
        val changes = start.listen(updater, "stateChanged")
        start.call(updater, "setUserId", JSONObject().put("userId", "user-1"))
        // Exactly one stateChanged arrives, carrying the staged 1.31.0.
        val state = start.replies(changes).single().getJSONObject("data")
        assertEquals("js_update_ready", state.getString("status"))
        assertEquals("1.31.0", state.getString("version"))
    }
}
