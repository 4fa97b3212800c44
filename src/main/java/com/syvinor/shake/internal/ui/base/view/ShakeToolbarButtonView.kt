/*
 * Image button that tints its image with the theme text color from the shared
 * SdkComponents.themeLoader, applied at the end of each of its three constructors.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.syvinor.shake.internal.SdkComponents

internal class ShakeToolbarButtonView : AppCompatImageButton {

    constructor(context: Context) : super(context) {
        applyThemeTint()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeTint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyThemeTint()
    }

    /**
     * Runs once per instance, so a theme loader set after construction is not picked up by this
     * view.
     */
    private fun applyThemeTint() {
        // When themeLoader is null no tint is set and the icon keeps its own colors.
        SdkComponents.themeLoader?.let { themeLoader ->
            imageTintList = ColorStateList.valueOf(themeLoader.getTextColor())
        }
    }
}
