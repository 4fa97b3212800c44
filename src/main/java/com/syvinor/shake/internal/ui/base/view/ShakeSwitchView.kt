/*
 * A switch whose thumb takes the accent color and whose track takes that accent color after
 * ColorUtils.applyAlpha. Both tints are set once, after the superclass has read the XML
 * attributes, so they override any tints from the layout.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import com.syvinor.shake.internal.SdkComponents
import com.syvinor.shake.internal.utils.ColorUtils

class ShakeSwitchView : SwitchCompat {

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
        // With no theme loader, the switch keeps the tints from its XML or style.
        SdkComponents.themeLoader?.let { themeLoader ->
            val accentColor = themeLoader.getAccentColor()
            // The track uses the value ColorUtils.applyAlpha returns for the accent color, while
            // the thumb uses the accent color unchanged.
            val trackColor = ColorUtils.applyAlpha(accentColor)
            // valueOf builds a one-color list, so the thumb and track keep the same tint whether
            // the switch is checked or unchecked.
            thumbTintList = ColorStateList.valueOf(accentColor)
            trackTintList = ColorStateList.valueOf(trackColor)
        }
    }
}
