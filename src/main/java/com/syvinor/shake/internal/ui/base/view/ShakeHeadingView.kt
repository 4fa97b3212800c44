/*
 * A heading text view that uses the primary text color and the bold font. Unlike the other text
 * views, it leaves the link color untouched. The theme is applied once, right after the superclass
 * constructor reads the XML, so it overrides the XML values.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textview.MaterialTextView
import com.syvinor.shake.internal.SdkComponents

class ShakeHeadingView : MaterialTextView {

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
            setTextColor(themeLoader.getTextColor())
            typeface = themeLoader.getFontFamilyBold()
        }
    }
}
