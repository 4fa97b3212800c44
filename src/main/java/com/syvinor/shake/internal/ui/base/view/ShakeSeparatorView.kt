/*
 * A plain view filled with the secondary text color after it has passed through
 * ColorUtils.applyAlpha. The fill is set once, after the XML attributes, so it replaces any
 * background given in the layout.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.syvinor.shake.internal.SdkComponents
import com.syvinor.shake.internal.utils.ColorUtils

class ShakeSeparatorView : View {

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
        // With no theme loader, the view keeps whatever background the layout gave it.
        SdkComponents.themeLoader?.let { themeLoader ->
            setBackgroundColor(
                ColorUtils.applyAlpha(themeLoader.getSecondaryTextColor())
            )
        }
    }
}
