/*
 * Material toolbar whose navigation icon, overflow icon and menu item icons take the theme text
 * color from SdkComponents.themeLoader. Tinting runs after each constructor and again after every
 * inflateMenu call, because icons of freshly inflated items would otherwise keep their own colors.
 */
package com.syvinor.shake.internal.ui.base.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.appbar.MaterialToolbar
import com.syvinor.shake.internal.SdkComponents

internal class ShakeToolbarView : MaterialToolbar {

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

    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        // Must come after super.inflateMenu so the new items already exist when their icons are
        // tinted.
        applyThemeTint()
    }

    private fun applyThemeTint() {
        SdkComponents.themeLoader?.let { themeLoader ->
            val color = themeLoader.getTextColor()
            setNavigationIconTint(color)
            // overflowIcon may be null, and then only the other icons are tinted.
            overflowIcon?.setTintList(ColorStateList.valueOf(color))
            repeat(menu.size()) { i ->
                menu.getItem(i).icon?.let { DrawableCompat.setTint(it, color) }
            }
        }
    }
}
