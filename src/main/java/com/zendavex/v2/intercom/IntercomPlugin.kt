/*
 * Declares a Capacitor plugin with no members, registered under the name "Intercom".
 */
package com.zendavex.v2.intercom

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "Intercom")
class IntercomPlugin : Plugin()
