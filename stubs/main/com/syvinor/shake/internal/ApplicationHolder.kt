// Stands in for the bug-report SDK's runtime: holds the Application the SDK runs in (set when the
// SDK is started; nothing in the app starts it) and hands out the theme the report configuration holds.
package com.syvinor.shake.internal

import android.app.Application
import com.syvinor.shake.Shake
import com.syvinor.shake.theme.ShakeTheme

class ApplicationHolder private constructor() {
    var application: Application? = null

    val theme: ShakeTheme?
        get() = Shake.getReportConfiguration().theme

    companion object {
        private val instance = ApplicationHolder()

        @JvmStatic
        fun getInstance(): ApplicationHolder = instance
    }
}
