/*
 * An edit field whose entered text takes the primary text color, whose hint takes the secondary
 * text color, and which uses the medium font. The theme is applied once per construction, after
 * the XML attributes, so it overrides them.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.syvinor.shake.internal.SdkComponents

class ShakeEditView : AppCompatEditText {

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
        // With no theme loader, the field keeps its XML or style colors and font.
        SdkComponents.themeLoader?.let { themeLoader ->
            setTextColor(themeLoader.getTextColor())
            setHintTextColor(themeLoader.getSecondaryTextColor())
            typeface = themeLoader.getFontFamilyMedium()
        }
    }
}
