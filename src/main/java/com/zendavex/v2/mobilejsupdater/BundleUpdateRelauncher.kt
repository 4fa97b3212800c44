package com.zendavex.v2.mobilejsupdater

import android.content.Context
import com.zendavex.v2.sqlite.SqliteLitePlugin

/**
 * Restarts the app so an accepted bundle is the one that loads: the restart
 * SqliteLitePlugin.triggerRebirth does.
 */
object BundleUpdateRelauncher {
    /**
     * The given Context is passed unchanged to triggerRebirth.
     */
    fun relaunch(context: Context) = SqliteLitePlugin.triggerRebirth(context)
}
