/*
 * A text view that uses the secondary text color for its text and links, plus the medium font. The
 * theme is applied once, after the superclass has read the XML, so it overrides the layout's
 * values.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textview.MaterialTextView
import com.syvinor.shake.internal.SdkComponents

class ShakeSecondaryTextView : MaterialTextView {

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
        // With no theme loader, the text colors and font stay as the XML or style set them.
        SdkComponents.themeLoader?.let { themeLoader ->
            setTextColor(themeLoader.getSecondaryTextColor())
            setLinkTextColor(themeLoader.getSecondaryTextColor())
            typeface = themeLoader.getFontFamilyMedium()
        }
    }
}
