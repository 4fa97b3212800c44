/*
 * Robolectric unit tests of three small rules: ColorMode storage and listeners, the prefix match
 * that sends deep-link paths to the browser, and which haptic kinds MobileHaptics accepts.
 */
package com.zendavex.v2

import android.view.View
import org.robolectric.RuntimeEnvironment
import com.zendavex.v2.haptics.MobileHaptics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun colorModeReadsStoredModesIgnoringCaseAndFallsBackToSystem() {
        val colorMode = ColorMode(context)
        // With nothing stored, the mode reads as SYSTEM.
        assertEquals(ColorMode.Mode.SYSTEM, colorMode.read())
        val seen = mutableListOf<ColorMode.Mode>()
        colorMode.listen { seen.add(it) }
        colorMode.set("Dark")
        assertEquals(ColorMode.Mode.DARK, colorMode.read())
        colorMode.set("light")
        assertEquals(ColorMode.Mode.LIGHT, colorMode.read())
        // An unknown value is stored as given but reads as SYSTEM, and listeners hear SYSTEM.
        colorMode.set("sepia")
        assertEquals("sepia", colorMode.readString())
        assertEquals(ColorMode.Mode.SYSTEM, colorMode.read())
        colorMode.cleanup()
        // After cleanup the listener hears nothing, so seen holds only the three earlier changes.
        colorMode.set("dark")
        assertEquals(listOf(ColorMode.Mode.DARK, ColorMode.Mode.LIGHT, ColorMode.Mode.SYSTEM), seen)
    }

    @Test
    fun deepLinkPathsOpenInBrowserByPrefix() {
        assertTrue(DeepLinkConfig.shouldOpenInBrowser("/subscribe-on-desktop"))
        assertTrue(DeepLinkConfig.shouldOpenInBrowser("/subscribe-on-desktop/plan"))
        // The prefix must start the path; the same words deeper in the path do not count.
        assertFalse(DeepLinkConfig.shouldOpenInBrowser("/documents/subscribe-on-desktop"))
        assertFalse(DeepLinkConfig.shouldOpenInBrowser(null))
    }

    @Test
    fun hapticsKnowsItsKindsOnly() {
        val view = View(context)
        assertTrue(MobileHaptics.trigger(view, "impactHeavy"))
        assertTrue(MobileHaptics.trigger(view, "selection"))
        // An unknown kind returns false.
        assertFalse(MobileHaptics.trigger(view, "buzz"))
    }
}
