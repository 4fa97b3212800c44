// Stands in for the bug-report SDK's runtime: opens a link in the app that handles it.
package com.syvinor.shake.internal.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object LinkOpener {
    fun open(context: Context, link: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
