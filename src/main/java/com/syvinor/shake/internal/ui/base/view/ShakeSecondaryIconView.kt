/*
 * An icon view tinted with the unmodified secondary text color. The tint is set once, after the
 * XML attributes, and replaces any tint from the layout.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.syvinor.shake.internal.SdkComponents

class ShakeSecondaryIconView : AppCompatImageView {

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
        // A single-color ColorStateList gives every state the same tint; with no theme loader, the
        // layout's tint stays.
        SdkComponents.themeLoader?.let { themeLoader ->
            imageTintList = ColorStateList.valueOf(themeLoader.getSecondaryTextColor())
        }
    }
}
