/*
 * Declares a Capacitor plugin with no members, registered under the name "Screenshot".
 */
package com.zendavex.v2

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Screenshot")
class ScreenshotPlugin : Plugin()
