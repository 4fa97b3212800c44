/*
 * add reads the array through entries, appends an object with timestamp, event and data, keeps the
 * newest 200 and writes the array back with apply. Both methods lock the object, so concurrent
 * adds in one process do not drop each other's entry.
 */
package com.zendavex.v2.mobilejsupdater

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The native updater log: a JSON array in prefs, oldest entries dropped past [MAX_ENTRIES].
 */
internal object LogStore {
    private const val KEY_ENTRIES = "entries"
    private const val MAX_ENTRIES = 200

    @Synchronized
    fun add(prefs: SharedPreferences, event: String, data: Map<String, *>) {
        val entries = entries(prefs)
        entries.put(
            JSONObject()
                .put("timestamp", System.currentTimeMillis())
                .put("event", event)
                .put("data", JSONObject(data))
        )
        val kept = JSONArray()
        // With 201 entries the loop starts at index 1, dropping only the oldest.
        for (i in maxOf(0, entries.length() - MAX_ENTRIES) until entries.length()) {
            kept.put(entries.get(i))
        }
        prefs.edit().putString(KEY_ENTRIES, kept.toString()).apply()
    }

    @Synchronized
    fun entries(prefs: SharedPreferences): JSONArray {
        val stored = prefs.getString(KEY_ENTRIES, null) ?: return JSONArray()
        return try {
            JSONArray(stored)
        } catch (e: JSONException) {
            JSONArray()
        }
    }
}
