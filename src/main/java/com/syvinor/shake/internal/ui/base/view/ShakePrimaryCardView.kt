/*
 * A card view that takes the theme's background color as its card background. The color is set
 * once, after the superclass has read the XML attributes, so it overrides any background color set
 * in the layout.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView
import com.syvinor.shake.internal.SdkComponents

class ShakePrimaryCardView : MaterialCardView {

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
        // With no theme loader, the card keeps its XML or style background.
        SdkComponents.themeLoader?.let { themeLoader ->
            setCardBackgroundColor(themeLoader.getBackgroundColor())
        }
    }
}
