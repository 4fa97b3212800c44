/*
 * Builds a clickable logo: each constructor inflates the logo layout into this frame, makes a
 * click on its root open the link from string resources, and fills the logo text from resources.
 */
package com.syvinor.shake.internal.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.LinkOpener
import com.syvinor.shake.internal.utils.setClickListener

class LogoView : FrameLayout {

    constructor(context: Context) : super(context) {
        setupView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupView(context)
    }

    private fun setupView(context: Context) {
        // With this frame as root, inflate attaches the layout and returns this frame, so the
        // lookups below search the inflated children.
        val view = inflate(context, R.layout.shake_sdk_component_logo, this)

        // Clicking the logo opens the logo link
        view.findViewById<View>(R.id.shake_sdk_view_root)!!.setClickListener {
            LinkOpener.open(
                context,
                context.getString(R.string.shake_sdk_logo_link)
            )
        }

        val logoTextView = view.findViewById<TextView>(R.id.shake_sdk_text_logo)!!
        // getText keeps any styled spans in the resource, which getString would strip.
        logoTextView.text = logoTextView.context.getText(R.string.shake_sdk_logo_text)
    }
}
