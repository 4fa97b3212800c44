package com.zendavex.v2.bridge

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.Status
import com.syvinor.shake.Shake
import com.syvinor.shake.ShakeScreen
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class AccountBridgeTest {
    private val start = AppStart()

    @After
    fun endProcess() = AppStart.freshProcess()

    /** How a call settled: "resolved" (with no data) or its reject message. */
    private fun settled(pluginId: String, method: String, options: String = "{}") =
        start.call(pluginId, method, JSONObject(options)).let {
            if (it.getBoolean("success")) "resolved" + (it.optJSONObject("data")?.let { d -> " $d" } ?: "")
            else it.getJSONObject("error").getString("message")
        }

    private fun initialize() = start.call("GoogleAuth", "initialize", JSONObject().put("clientId", "client-1.apps")
        .put("grantOfflineAccess", true).put("scopes", JSONArray().put("openid").put("https://notes.example/auth/notes")))

    @Test
    fun googleInitializeSetsUpSignInWithTheClientAndScopesGiven() {
        assertTrue(initialize().getBoolean("success"))
        val plugin = start.bridge.getPlugin("GoogleAuth").instance
        val client = plugin.javaClass.getDeclaredField("googleSignInClient").apply { isAccessible = true }.get(plugin)
        val options = (client as GoogleSignInClient).apiOptions
        assertEquals("client-1.apps", options.serverClientId)
        assertTrue(options.isServerAuthCodeRequested)
        assertTrue(options.scopes.map { it.scopeUri }.containsAll(listOf("openid", "https://notes.example/auth/notes")))
    }

    @Test
    fun googleSignInCancelledInTheSignInScreenRejectsWithTheCancelCode() {
        initialize()
        val id = start.post("GoogleAuth", "signIn")
        start.call("WebView", "getServerBasePath")
        val signInScreen = shadowOf(start.activity).nextStartedActivityForResult.intent
        shadowOf(start.activity).receiveResult(signInScreen, Activity.RESULT_CANCELED,
            Intent().putExtra("googleSignInStatus", Status(12501)))
        val error = start.replies(id).single().getJSONObject("error")
        assertEquals("The user canceled the sign-in flow.", error.getString("message"))
        assertEquals("12501", error.getString("code"))
    }

    @Test
    fun googleRefreshRejectsWhenNobodyIsSignedIn() =
        assertEquals("User not logged in.", settled("GoogleAuth", "refresh"))

    @Test
    fun googleSignOutRejectsWhenNoSignInServiceAnswers() {
        initialize()
        assertEquals("Sign out failed", settled("GoogleAuth", "signOut"))
    }

    @Test
    fun syviNorRegisterUserHandsTheIdAndSplitNameToShakeAndUnregisterUserForgetsThem() {
        assertEquals("resolved", settled("SyviNor", "registerUser", """{"userId":"u7","email":"mary@notes.example","name":"Mary Ann Evans"}"""))
        val metadata = Shake.getUserMetadata()
        assertEquals("u7", Shake.getUserId())
        assertEquals(listOf("Mary", "Ann Evans", "mary@notes.example"), listOf(metadata["first_name"], metadata["last_name"], metadata["email"]))
        assertEquals("resolved", settled("SyviNor", "unregisterUser"))
        assertNull(Shake.getUserId())
        assertTrue(Shake.getUserMetadata().isEmpty())
    }

    @Test
    fun syviNorSetUserEmailHandsTheEmailToShake() {
        assertEquals("resolved", settled("SyviNor", "setUserEmail", """{"email":"evans@notes.example"}"""))
        assertEquals("evans@notes.example", Shake.getUserMetadata()["email"])
    }

    @Test
    fun syviNorUpdateUserMetadataHandsEveryEntryAsText() {
        assertEquals("resolved", settled("SyviNor", "updateUserMetadata", """{"metadata":{"tier":"team","decks":31}}"""))
        assertEquals(listOf("team", "31"), listOf(Shake.getUserMetadata()["tier"], Shake.getUserMetadata()["decks"]))
    }

    @Test
    fun syviNorUpdateUserMetadataWithoutMetadataRejects() =
        assertEquals("metadata is required", settled("SyviNor", "updateUserMetadata"))

    @Test
    fun syviNorShowOpensTheNewReportScreenOnlyForOptionNew() {
        assertEquals("resolved", settled("SyviNor", "show", """{"option":"new"}"""))
        assertEquals(ShakeScreen.NEW, Shake.getShownScreen())
        assertEquals("resolved", settled("SyviNor", "show", """{"option":"home"}"""))
        assertEquals(ShakeScreen.HOME, Shake.getShownScreen())
    }

    @Test
    fun syviNorToggleShakeSetsInvocationAndThreshold() {
        assertEquals("resolved", settled("SyviNor", "toggleShake", """{"shakeEnabled":false,"shakeThreshold":850}"""))
        assertFalse(Shake.getReportConfiguration().isInvokeShakeOnShakeDeviceEvent)
        assertEquals(850, Shake.getReportConfiguration().shakingThreshold)
    }
}
