/*
 * Click handler, usable as a plain Kotlin function, that opens the link from the
 * shake_sdk_logo_link string resource through LinkOpener and ignores the clicked view.
 */
package com.syvinor.shake.internal.view

import android.content.Context
import android.view.View
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.LinkOpener

internal class LinkClickListener(
    private val context: Context
) : (View) -> Unit {
    override fun invoke(view: View) {
        val link = context.getString(R.string.shake_sdk_logo_link)
        LinkOpener.open(context, link)
    }
}
