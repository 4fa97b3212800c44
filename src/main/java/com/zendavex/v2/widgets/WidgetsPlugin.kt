/*
 * Connects the Capacitor web layer to stored widget state. Each plugin method reads its arguments
 * from a PluginCall and rejects early if a required one is missing. It then writes through the
 * AppDataStore and usually asks the streak widgets to refresh before resolving. The dataStore
 * field is set only in load, so every plugin method depends on load having run first. Top-level
 * helpers convert streak history between the call's JS array, the JSON string kept in storage and
 * StreakHistoryDay lists, skipping entries that are not objects or have no date.
 */
package com.zendavex.v2.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.zendavex.v2.AppDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Capacitor plugin bridge for the web app to control Android widgets.
 */
@CapacitorPlugin(name = "Widgets")
class WidgetsPlugin : Plugin() {
    
    /**
     * Assigned in load; a plugin method running before load would throw
     * UninitializedPropertyAccessException on first access.
     */
    private lateinit var dataStore: AppDataStore

    override fun load() {
        super.load()
        dataStore = AppDataStore(context)
        // Derives the widget login flag from whether a token is actually stored, so the flag
        // cannot stay true after the token has gone from storage.
        syncWidgetLoginStateFromStoredAuth()
    }

    private fun syncWidgetLoginStateFromStoredAuth() {
        // A failed token read counts as logged out, so the flag is written as false instead of
        // load failing.
        val isLoggedIn = try {
            dataStore.getSecureAuthToken() != null
        } catch (e: Exception) {
            Log.e("WidgetsPlugin", "Failed to read stored auth token", e)
            false
        }
        dataStore.setWidgetIsLoggedIn(isLoggedIn)
    }
    
    companion object {
        /**
         * Accessor to get current streak data.
         */
        suspend fun getStreakData(context: Context): StreakData {
            return WidgetDataHelper(context).getStreakData()
        }

        /**
         * Builds a fresh AppDataStore on each call, so it works without a plugin instance; any
         * read exception is reported as not logged in.
         */
        fun isLoggedIn(context: Context): Boolean {
            return try {
                AppDataStore(context).isWidgetLoggedIn()
            } catch (e: Exception) {
                Log.e("WidgetsPlugin", "Failed to read widget login state", e)
                false
            }
        }
    }
    
    /**
     * Update streak data and refresh widgets.
     */
    @PluginMethod
    fun updateStreakData(call: PluginCall) {
        // call.reject returns Unit, so "return call.reject(...)" rejects and leaves the method at
        // once; a missing required key stops the call before anything is stored.
        val knowledgeBaseId = call.getString("knowledgeBaseId")
            ?: return call.reject("Missing knowledgeBaseId")
        
        val streakDays = call.getInt("streakDays")
            ?: return call.reject("Missing streakDays")
        
        val hasHitStreakGoal = call.getBoolean("hasHitStreakGoal")
            ?: return call.reject("Missing hasHitStreakGoal")
        // These two counts are optional: when a key is absent the value is null and the stored
        // count keeps its previous value.
        val cardsRemaining = call.getInt("cardsRemaining")
        val cardsRemainingToDailyTarget = call.getInt("cardsRemainingToDailyTarget")

        // Optional fields
        val streakHistory = parseStreakHistoryArray(call.getArray("streakHistory"))

        // Logs only the numeric and boolean inputs; the knowledge base id and history are not
        // printed.
        Log.d("WidgetsPlugin", "updateStreakData called: streakDays=$streakDays, hasHitStreakGoal=$hasHitStreakGoal, cardsRemaining=$cardsRemaining, cardsRemainingToDailyTarget=$cardsRemainingToDailyTarget")
        
        // Store data to SharedPreferences
        dataStore.updateWidgetData(
            streakDays = streakDays,
            hasHitStreakGoal = hasHitStreakGoal,
            knowledgeBaseId = knowledgeBaseId,
            streakHistoryJson = streakHistory?.let(::stringifyStreakHistory)
        )

        // Store optional fields
        if (cardsRemaining != null) dataStore.setCardsRemaining(cardsRemaining)
        // The data written above is already saved before this point, so a later refresh failure
        // does not undo it.
        if (cardsRemainingToDailyTarget != null) dataStore.setCardsRemainingToDailyTarget(cardsRemainingToDailyTarget)

        // Store next day start hour
        val nextDayStartsAt = call.getInt("nextDayStartsAt")
        // The hour is stored as given, with no range check; when the key is absent, the previous
        // hour is kept.
        if (nextDayStartsAt != null) dataStore.setNextDayStartsAtHour(nextDayStartsAt)
        
        Log.d("WidgetsPlugin", "Data saved to SharedPreferences. Starting widget update...")
        
        // Refresh all widgets on background thread
        CoroutineScope(Dispatchers.IO).launch {
            // The call resolves only after every streak widget has refreshed on the IO dispatcher.
            // A refresh exception rejects the call, but the data written above stays saved.
            try {
                WidgetUpdateHelper.refreshAllStreakWidgets(context)
                call.resolve()
            } catch (e: Exception) {
                call.reject("Failed to update widget: ${e.message}")
            }
        }
    }
    
    /**
     * Get stored widget data.
     */
    @PluginMethod
    @Throws(JSONException::class)
    fun getStoredWidgetData(call: PluginCall) {
        // Mirrors the fields written by updateStreakData and also returns hourOverride,
        // lastUpdated and appLastActive, each read straight from the store.
        val ret = JSObject()
        ret.put("knowledgeBaseId", dataStore.getWidgetKnowledgeBaseId())
        ret.put("streakDays", dataStore.getStreakDays())
        ret.put("hasHitStreakGoal", dataStore.getHasHitStreakGoal())
        ret.put("cardsRemaining", dataStore.getCardsRemaining())
        ret.put("cardsRemainingToDailyTarget", dataStore.getCardsRemainingToDailyTarget())
        ret.put("hourOverride", dataStore.getHourOverride())
        ret.put("lastUpdated", dataStore.getWidgetLastUpdated())
        ret.put("appLastActive", dataStore.getAppLastActive())
        
        // Add force server fetch flag
        ret.put("forceWidgetServerFetch", dataStore.getForceWidgetServerFetch())
        
        // Add stored streak history
        val historyJson = dataStore.getStreakHistoryJson()
        // A blank history is sent as an empty one; a malformed history makes JSONArray throw and
        // the call fails instead of resolving.
        ret.put("streakHistory", JSONArray(historyJson.ifBlank { "[]" }))
        
        // Resolves with every key present, whatever values the store returns.
        call.resolve(ret)
    }
    
    /**
     * Set hour override for force-refreshing a specific hour's data.
     */
    @PluginMethod
    fun setHourOverride(call: PluginCall) {
        // The override is stored before refreshStreakWidgets is called, so the refresh can read
        // the new hour.
        val hour24 = call.getInt("hour24")
            ?: return call.reject("Missing hour24")
        
        dataStore.setHourOverride(hour24)
        refreshStreakWidgets(context)
        call.resolve()
    }
    
    /**
     * Clear the hour override.
     */
    @PluginMethod
    fun clearHourOverride(call: PluginCall) {
        // Clears the override, then refreshes so the widgets stop using the forced hour.
        dataStore.clearHourOverride()
        refreshStreakWidgets(context)
        call.resolve()
    }
    
    /**
     * Set/override cards remaining for all KBs.
     */
    @PluginMethod
    fun setCardsRemaining(call: PluginCall) {
        // Unlike updateStreakData, this only stores the count and triggers no widget refresh, so
        // widgets show it on their next refresh.
        val remaining = call.getInt("remaining")
            ?: return call.reject("Missing remaining")
        
        dataStore.setCardsRemaining(remaining)
        call.resolve()
    }
    
    /**
     * Clear all widget data from SharedPreferences.
     */
    @PluginMethod
    fun clearWidgetData(call: PluginCall) {
        // Wipes the widget data without refreshing widgets or touching the auth token and login
        // flag.
        dataStore.clearAllWidgetData()
        call.resolve()
    }
    
    /**
     * Clear the stored auth token.
     */
    @PluginMethod
    fun unsetAuthToken(call: PluginCall) {
        // Order matters: token and backend URL are cleared, widget data is wiped, the flag is set
        // to false and widgets refresh into the logged-out state. An exception partway rejects the
        // call, and the steps already done stay applied.
        try {
            dataStore.setSecureAuthToken(null)
            dataStore.setBackendUrl(null)
            dataStore.clearAllWidgetData()
            dataStore.setWidgetIsLoggedIn(false)
            refreshStreakWidgets(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to clear widget auth token: ${e.message}")
        }
    }

    @PluginMethod
    fun setAuthToken(call: PluginCall) {
        // Both values are required; neither is stored unless both are present.
        val authToken = call.getString("authToken")
            ?: return call.reject("Missing authToken")
        val backendUrl = call.getString("backendUrl")
            ?: return call.reject("Missing backendUrl")
        
        // The login flag is set to true only after the token and URL are stored, so a storage
        // exception leaves the flag unchanged and rejects the call.
        try {
            dataStore.setSecureAuthToken(authToken)
            dataStore.setBackendUrl(backendUrl)
            dataStore.setWidgetIsLoggedIn(true)
            refreshStreakWidgets(context)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to securely store auth token: ${e.message}")
        }
    }
    
    /**
     * Set the force widget server fetch flag.
     */
    @PluginMethod
    fun setForceWidgetServerFetch(call: PluginCall) {
        // The flag is stored and widgets refresh immediately, so the flag affects the very next
        // widget update.
        val enabled = call.getBoolean("enabled")
            ?: return call.reject("Missing enabled")
        
        dataStore.setForceWidgetServerFetch(enabled)
        
        // Trigger an immediate widget refresh
        refreshStreakWidgets(context)
        
        call.resolve()
    }

    /**
     * Request pinning of the Practice streak widget.
     * Only available with a launcher that supports widget pinning.
     */
    @PluginMethod
    fun requestPinWidget(call: PluginCall) {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // An unsupported launcher resolves with success false instead of rejecting, so callers
            // must check the success field rather than catch an error.
            if (!appWidgetManager.isRequestPinAppWidgetSupported) {
                val result = JSObject()
                result.put("success", false)
                result.put("message", "Widget pinning not supported by the current launcher")
                call.resolve(result)
                return
            }

            val widgetProvider = ComponentName(context, PracticeWidgetReceiver::class.java)
            // Passes no configuration extras and no success callback. A true result means only
            // that the pin request was handed to the launcher, not that the widget was placed.
            val success = appWidgetManager.requestPinAppWidget(widgetProvider, null, null)

            val result = JSObject()
            result.put("success", success)
            result.put(
                "message",
                if (success) "Widget pin request initiated"
                else "Widget pin request failed"
            )
            call.resolve(result)
        } catch (e: Exception) {
            // Exceptions are also turned into a resolved result with success false, so this method
            // never rejects.
            val result = JSObject()
            result.put("success", false)
            result.put("message", "Error requesting widget pin: ${e.message}")
            call.resolve(result)
        }
    }

    /**
     * Check if widget pinning is available on this device.
     */
    @PluginMethod
    fun isWidgetPinningAvailable(call: PluginCall) {
        // Always resolves; "reason" is present only when pinning is unavailable or the check
        // threw.
        val result = JSObject()
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val isAvailable = appWidgetManager.isRequestPinAppWidgetSupported
            result.put("available", isAvailable)
            if (!isAvailable) {
                result.put("reason", "Launcher does not support widget pinning")
            }
        } catch (e: Exception) {
            result.put("available", false)
            result.put("reason", "Error checking availability: ${e.message}")
        }
        call.resolve(result)
    }
}

/**
 * Returns null when the key is absent, so updateStreakData passes a null history; an empty array
 * gives an empty list, which is stored as "[]". Non-object entries and entries without a date are
 * skipped, and any exception yields null for the whole array.
 */
fun parseStreakHistoryArray(streakHistory: JSArray?): List<StreakHistoryDay>? {
    if (streakHistory == null) return null

    return try {
        buildList {
            for (index in 0 until streakHistory.length()) {
                val jsonObject = streakHistory.optJSONObject(index) ?: continue
                val day = parseStreakHistoryDayJson(jsonObject) ?: continue
                add(day)
            }
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Reads the stored string; null, blank or malformed JSON all give an empty list. For example, an
 * array holding one object with a date and the number 5 gives one day, with the 5 skipped.
 */
fun parseStreakHistoryJson(streakHistoryJson: String?): List<StreakHistoryDay> {
    if (streakHistoryJson.isNullOrBlank()) return emptyList()

    return try {
        val streakHistory = JSONArray(streakHistoryJson)
        buildList {
            for (index in 0 until streakHistory.length()) {
                val jsonObject = streakHistory.optJSONObject(index) ?: continue
                val day = parseStreakHistoryDayJson(jsonObject) ?: continue
                add(day)
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}

private fun parseStreakHistoryDayJson(jsonObject: JSONObject): StreakHistoryDay? {
    val date = jsonObject.optString("date")
    // optString gives an empty string for a missing key, so the entry is dropped only when the key
    // is absent; an explicit empty date is kept.
    if (date.isEmpty() && !jsonObject.has("date")) return null

    // count and goal are null only when the key is absent; optInt returns 0 for present values it
    // cannot read as numbers. metGoal defaults to false.
    return StreakHistoryDay(
        date = date,
        count = if (jsonObject.has("count")) jsonObject.optInt("count") else null,
        goal = if (jsonObject.has("goal")) jsonObject.optInt("goal") else null,
        metGoal = jsonObject.optBoolean("metGoal", false),
    )
}

/**
 * Null count and goal are left out rather than written as JSON null, so parsing the result back
 * gives null for both again.
 */
fun stringifyStreakHistory(streakHistory: List<StreakHistoryDay>): String {
    val jsonArray = JSONArray()
    streakHistory.forEach { day ->
        jsonArray.put(
            JSONObject().apply {
                put("date", day.date)
                day.count?.let { put("count", it) }
                day.goal?.let { put("goal", it) }
                put("metGoal", day.metGoal)
            },
        )
    }
    return jsonArray.toString()
}
