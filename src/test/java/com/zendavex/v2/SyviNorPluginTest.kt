package com.zendavex.v2

import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.syvinor.shake.R
import com.syvinor.shake.Shake
import com.syvinor.shake.ShakeScreen
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader
import com.syvinor.shake.theme.ShakeTheme
import com.zendavex.v2.testing.PluginHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyviNorPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = PluginHost(SyviNorPlugin::class.java)

    /** Calls [method] as the web app does and gives how its call settled: "resolved" or the reject message. */
    private fun invoke(method: String, data: String = "{}"): String? =
        host.answer(host.call("SyviNor", method, JSObject(data))).let { if (it.success) "resolved" else it.message }

    @Test
    fun loadTurnsOnCrashReportsAndTheOtherMethodsSettle() {
        assertTrue(Shake.isCrashReportingEnabled())
        assertTrue(Shake.isAskForCrashDescription())
        assertEquals(ShakeScreen.NEW, Shake.getReportConfiguration().defaultScreen)
        assertEquals("resolved", invoke("show", """{"option":"home"}"""))
        assertEquals("resolved", invoke("unregisterUser"))
    }

    @Test
    fun registerUserAndSetUserEmailHandTheirMetadataToShake() {
        assertEquals("resolved", invoke("registerUser", """{"userId":"u1","email":"ada@notes.example","name":"Ada King Lovelace"}"""))
        var metadata = Shake.getUserMetadata()
        assertEquals("Ada", metadata["first_name"])
        assertEquals("King Lovelace", metadata["last_name"])
        assertEquals("ada@notes.example", metadata["email"])

        assertEquals("resolved", invoke("setUserEmail", """{"email":"lovelace@notes.example"}"""))
        assertEquals("lovelace@notes.example", Shake.getUserMetadata()["email"])
        assertEquals("resolved", invoke("setUserEmail"))
        metadata = Shake.getUserMetadata()
        assertEquals("lovelace@notes.example", metadata["email"])
        assertEquals("Ada", metadata["first_name"])
    }

    @Test
    fun updateUserMetadataPassesValuesAsStringsAndRejectsWithoutMetadata() {
        assertEquals("resolved", invoke("updateUserMetadata", """{"metadata":{"plan":"pro","cards":12}}"""))
        assertEquals("pro", Shake.getUserMetadata()["plan"])
        assertEquals("12", Shake.getUserMetadata()["cards"])
        assertEquals("metadata is required", invoke("updateUserMetadata"))
    }

    @Test
    fun toggleShakeSetsInvocationAndThresholdWithDefaults() {
        val config = Shake.getReportConfiguration()
        assertEquals("resolved", invoke("toggleShake", """{"shakeEnabled":false,"shakeThreshold":900}"""))
        assertFalse(config.isInvokeShakeOnShakeDeviceEvent)
        assertEquals(900, config.shakingThreshold)
        assertEquals("resolved", invoke("toggleShake"))
        assertTrue(config.isInvokeShakeOnShakeDeviceEvent)
        assertEquals(600, config.shakingThreshold)
    }

    @Test
    fun themeLoaderTakesExplicitValueThenThemeResourceThenBundledDefault() {
        val loader = ShakeThemeLoader(context)
        val config = Shake.getReportConfiguration()
        val outline = ContextCompat.getColor(context, R.color.shake_sdk_outline_color)
        config.theme = ShakeTheme(accentColorValue = 0x12345678, borderRadiusValue = 3f)
        assertEquals(0x12345678, loader.getAccentColor())
        assertEquals(3f, loader.getBorderRadius(), 0f)
        config.theme = ShakeTheme().apply { accentColor = R.color.shake_sdk_outline_color }
        assertEquals(outline, loader.getAccentColor())
        config.theme = ShakeTheme().apply { accentColor = 0; borderRadius = 0 }
        assertEquals(ContextCompat.getColor(context, R.color.shake_sdk_accent_color), loader.getAccentColor())
        assertEquals(context.resources.getDimension(R.dimen.shake_sdk_border_radius), loader.getBorderRadius(), 0f)
        config.theme = null
    }
}
