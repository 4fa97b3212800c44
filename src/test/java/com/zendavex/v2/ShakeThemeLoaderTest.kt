package com.zendavex.v2

import androidx.core.content.ContextCompat
import com.syvinor.shake.R
import com.syvinor.shake.Shake
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader
import com.syvinor.shake.theme.ShakeTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShakeThemeLoaderTest {
    private val context = RuntimeEnvironment.getApplication()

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
