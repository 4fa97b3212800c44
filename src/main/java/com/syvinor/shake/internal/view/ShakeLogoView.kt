/*
 * Frame layout that inflates the logo layout into itself from each constructor, then makes that
 * layout's root open the logo link on click and fills the logo text from a string resource.
 */
package com.syvinor.shake.internal.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setClickListener

/**
 * View that contains [R.layout.shake_sdk_component_logo] layout.
 */
internal class ShakeLogoView : FrameLayout {

    constructor(context: Context) : super(context) {
        setupView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupView(context)
    }

    /**
     * Both lookups use ids from the inflated layout, so inflation must come first; the !! throws a
     * NullPointerException if either id is missing.
     */
    private fun setupView(context: Context) {
        inflate(context, R.layout.shake_sdk_component_logo, this)

        val root: View = findViewById<View>(R.id.shake_sdk_view_root)!!
        root.setClickListener(LinkClickListener(context))

        findViewById<TextView>(R.id.shake_sdk_text_logo)!!.apply {
            // getText keeps any styling spans defined in the string resource, which getString
            // would drop.
            text = this.context.getText(R.string.shake_sdk_logo_text)
        }
    }
}
