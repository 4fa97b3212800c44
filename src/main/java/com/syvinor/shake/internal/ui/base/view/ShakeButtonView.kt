/*
 * A button that takes the accent color as its background, the theme's corner radius, the accent
 * text color and the bold font. Each constructor applies them once, after the superclass has read
 * the XML attributes, so they override the layout's values.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.syvinor.shake.internal.SdkComponents

class ShakeButtonView : MaterialButton {

    constructor(context: Context) : super(context) {
        applyTheme()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyTheme()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyTheme()
    }

    private fun applyTheme() {
        // With no theme loader, the button keeps its XML or style look.
        SdkComponents.themeLoader?.let { themeLoader ->
            setBackgroundColor(themeLoader.getAccentColor())

            val borderRadius = themeLoader.getBorderRadius()
            // cornerRadius takes whole pixels, so the dimension is truncated toward zero: 12.75f
            // becomes 12.
            cornerRadius = borderRadius.toInt()

            setTextColor(themeLoader.getAccentTextColor())

            typeface = themeLoader.getFontFamilyBold()
        }
    }
}
