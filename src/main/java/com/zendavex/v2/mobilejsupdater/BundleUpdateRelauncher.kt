package com.zendavex.v2.mobilejsupdater

import android.content.Context
import android.content.Intent

/**
 * Restarts the app so an accepted bundle is the one that loads, the same restart
 * SqliteLitePlugin.triggerRebirth does.
 */
object BundleUpdateRelauncher {
    fun relaunch(context: Context) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("No launch intent for package " + context.packageName)
        val component = launchIntent.component
            ?: error("Launch intent missing component for package " + context.packageName)
        val restartIntent = Intent.makeRestartActivityTask(component)
        restartIntent.setPackage(context.packageName)
        context.startActivity(restartIntent)
        // Ends the process; the new task starts in a fresh one.
        Runtime.getRuntime().exit(0)
    }
}
