/*
 * An icon view tinted with the secondary text color after it has passed through
 * ColorUtils.applyAlpha. The tint is set once, after the superclass has read the XML attributes,
 * so it replaces any tint from the layout.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.syvinor.shake.internal.SdkComponents
import com.syvinor.shake.internal.utils.ColorUtils

class ShakeIconView : AppCompatImageView {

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
        SdkComponents.themeLoader?.let { themeLoader ->
            val secondaryTextColor = themeLoader.getSecondaryTextColor()
            // The tint is what ColorUtils.applyAlpha returns for the secondary text color, not the
            // color itself, which sets this view apart from ShakeSecondaryIconView.
            val mutedSecondaryTextColor = ColorUtils.applyAlpha(secondaryTextColor)
            // valueOf builds a list with one color for every state, so pressed or disabled icons
            // get the same tint.
            imageTintList = ColorStateList.valueOf(mutedSecondaryTextColor)
        }
    }
}
