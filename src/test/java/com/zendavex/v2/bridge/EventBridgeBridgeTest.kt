package com.zendavex.v2.bridge

import android.Manifest
import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
import androidx.core.view.WindowCompat
import com.zendavex.v2.RecordingForegroundService
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.rejected
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class EventBridgeBridgeTest {
    private fun AppStart.bridgeCall(method: String, options: JSONObject = JSONObject()) =
        call("CapacitorEventBridge", method, options)

    private fun JSONObject.value(key: String = "value") = getJSONObject("data").get(key)

    @After
    fun endProcess() = AppStart.freshProcess()

    @Test
    @Config(qualifiers = "sw600dp")
    fun sendEventToReactNativeRejectsOnATabletWithoutReactNative() {
        val start = AppStart()
        assertEquals("MainActivity not available", start.bridgeCall("sendEventToReactNative", JSONObject().put("eventName", "note-saved")).rejected())
    }

    @Test
    fun setBeautifulQueueSystemBarsInactiveGivesTheBarsBack() {
        val start = AppStart()
        val window = start.activity.window
        fun darkIcons() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        start.bridgeCall("setBeautifulQueueSystemBars", JSONObject().put("isActive", true).put("useDarkStatusBarIcons", false))
        assertFalse(darkIcons())
        assertTrue(start.bridgeCall("setBeautifulQueueSystemBars", JSONObject().put("isActive", false)).getBoolean("success"))
        assertTrue(darkIcons())
    }

    @Test
    fun switchToCapacitorBringsCapacitorToTheFront() {
        val start = AppStart()
        assertEquals("Successfully switched to Capacitor", start.bridgeCall("switchToCapacitor").value())
        assertEquals("capacitor", start.activity.getCurrentView())
    }

    @Test
    fun switchToReactNativeBringsReactNativeBack() {
        val start = AppStart()
        start.bridgeCall("switchToCapacitor")
        assertEquals("Successfully switched to React Native", start.bridgeCall("switchToReactNative").value())
        assertEquals("reactNative", start.activity.getCurrentView())
    }

    @Test
    fun getCurrentViewAnswersTheViewOnTop() {
        assertEquals("reactNative", AppStart().bridgeCall("getCurrentView").value())
    }

    @Test
    fun getApplicationIdAnswersThePackage() {
        assertEquals("com.zendavex.v2", AppStart().bridgeCall("getApplicationId").value("applicationId"))
    }

    @Test
    fun triggerHapticFeedbackPerformsKnownKindsOnly() {
        val start = AppStart()
        assertEquals("kind is required", start.bridgeCall("triggerHapticFeedback").rejected())
        assertEquals(true, start.bridgeCall("triggerHapticFeedback", JSONObject().put("kind", "impactHeavy")).value("performed"))
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(start.activity.window.decorView).lastHapticFeedbackPerformed())
        assertEquals(false, start.bridgeCall("triggerHapticFeedback", JSONObject().put("kind", "buzz")).value("performed"))
    }

    @Test
    fun pointerStreamWithoutAFlagIsOff() {
        val start = AppStart()
        assertEquals(false, start.bridgeCall("setSendCapacitorNativePointerEventStream", JSONObject().put("enabled", "yes")).value("enabled"))
    }

    @Test
    fun startRecordingLiveActivityAsksForNotificationsThenStartsTheService() {
        val start = AppStart()
        val id = start.post("CapacitorEventBridge", "startRecordingLiveActivity", JSONObject().put("targetDocumentId", "doc-3"))
        start.bridgeCall("getApplicationId") // plugin calls run in order: the prompt is up
        val asked = shadowOf(start.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        start.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(start.replies(id).single().getBoolean("success"))
        val service = shadowOf(start.app).nextStartedService
        assertEquals(RecordingForegroundService::class.java.name to "doc-3", service.component!!.className to service.getStringExtra("targetDocumentId"))
    }
}
