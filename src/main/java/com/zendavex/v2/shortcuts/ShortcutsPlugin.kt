/*
 * Delivers app shortcut actions to the web layer as "shortcutAction" events. The static entry
 * point either forwards a type to the loaded plugin or queues it in a shared deque. load() then
 * drains that deque in arrival order.
 */
package com.zendavex.v2.shortcuts

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.ArrayDeque

@CapacitorPlugin(name = "RNShortcuts")
class ShortcutsPlugin : Plugin() {
    companion object {
        private var instance: ShortcutsPlugin? = null
        private val pendingActions = ArrayDeque<String>()

        fun performShortcutAction(type: String) {
            // Blank types are dropped before they are queued or delivered.
            if (type.isBlank()) return
            val currentInstance = instance
            if (currentInstance == null) {
                pendingActions.add(type)
            } else {
                currentInstance.handleAction(type)
            }
        }
    }

    override fun load() {
        instance = this

        // Queued actions are sent oldest first. The events are retained, so listeners added later
        // still receive them.
        while (pendingActions.isNotEmpty()) {
            handleAction(pendingActions.removeFirst())
        }
    }

    // A later action waits in the queue for the next instance instead of reaching this one's bridge.
    override fun handleOnDestroy() {
        if (instance === this) instance = null
    }

    private fun handleAction(type: String) {
        val data = JSObject().put("type", type)
        notifyListeners("shortcutAction", data, true)
    }
}
