/*
 * A text view that takes the theme's accent text color for its text and links, and the medium
 * font. Each constructor applies the theme once after the superclass has read the XML attributes,
 * so these values override the layout's values, and later theme changes don't reach a view that is
 * already built.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textview.MaterialTextView
import com.syvinor.shake.internal.SdkComponents

class ShakeAccentTextView : MaterialTextView {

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
        // With no theme loader, the view keeps its XML or style values.
        SdkComponents.themeLoader?.let { themeLoader ->
            setTextColor(themeLoader.getAccentTextColor())
            setLinkTextColor(themeLoader.getAccentTextColor())
            typeface = themeLoader.getFontFamilyMedium()
        }
    }
}
