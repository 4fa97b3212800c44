/*
 * Keeps the app's persisted state in SharedPreferences files: a plain widget file for streak, card
 * counts, day-start hour and widget flags, and an encrypted file for the auth token and backend
 * URL. Each file is opened lazily on first access. Widget writes use synchronous commits, so the
 * values are on disk when the call returns; secure writes use apply. saveServerData and
 * updateWidgetData each write streak, goal, knowledge base id and a last-updated stamp in one
 * batch. clearAllWidgetData resets every widget key to its getter default.
 */
package com.zendavex.v2

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Persistent data store.
 * - Widget data: zendavex.widgets (streak days, goal hit, cards remaining, streak history)
 * - Secure data: zendavex.secure (auth token, backend URL) via EncryptedSharedPreferences
 */
class AppDataStore(private val context: Context) {

    companion object {
        private const val TAG = "AppDataStore"
        private const val PREFS_WIDGETS = "zendavex.widgets"
        private const val PREFS_SECURE = "zendavex.secure"
        private const val PREFS_APP = "zendavex_app"

        // Widget keys
        const val KEY_STREAK_DAYS = "streakDays"
        const val KEY_HAS_HIT_STREAK_GOAL = "hasHitStreakGoal"
        const val KEY_WIDGET_LAST_UPDATED = "lastUpdated"
        const val KEY_APP_LAST_ACTIVE = "appLastActiveTimestamp"
        const val KEY_CARDS_REMAINING = "cardsRemaining"
        const val KEY_CARDS_REMAINING_TO_DAILY_TARGET = "cardsRemainingToDailyTarget"
        const val KEY_STREAK_HISTORY = "streakHistoryV2"
        const val KEY_NEXT_DAY_STARTS_AT = "nextDayStartsAt"
        const val KEY_HOUR_OVERRIDE = "hourOverride"
        const val KEY_FORCE_WIDGET_SERVER_FETCH = "forceWidgetServerFetch"
        const val KEY_WIDGET_KNOWLEDGE_BASE_ID = "widgetKnowledgeBaseId"
        const val KEY_WIDGET_IS_LOGGED_IN = "widgetIsLoggedIn"

        // Secure keys
        const val KEY_SECURE_AUTH_TOKEN = "authToken"
        const val KEY_BACKEND_URL = "backendUrl"

        /**
         * Returned by getNextDayStartsAtHour until saveServerData or setNextDayStartsAtHour stores
         * a value, and again after clearAllWidgetData.
         */
        const val DEFAULT_NEXT_DAY_STARTS_AT_HOUR = 4
    }

    private val appPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE)
    }

    // ==================== Widget Data Access ====================

    private val widgetPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_WIDGETS, Context.MODE_PRIVATE)
    }

    /**
     * Opened on the first secure read or write; MasterKeys.getOrCreate reuses the Android Keystore
     * key under this alias or creates an AES-256-GCM key if none exists.
     */
    private val securePrefs: SharedPreferences by lazy {
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        createSecurePrefs(masterKeyAlias)
    }

    /**
     * If opening fails, the encrypted file is deleted and opened once more, so any stored token
     * and backend URL are lost. A failure on the second attempt is not caught and reaches the
     * caller.
     */
    private fun createSecurePrefs(masterKeyAlias: String): SharedPreferences {
        return try {
            createEncryptedPrefs(masterKeyAlias)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open secure prefs, recreating them", e)
            context.deleteSharedPreferences(PREFS_SECURE)
            createEncryptedPrefs(masterKeyAlias)
        }
    }

    /**
     * Key names use AES256_SIV, which is deterministic, so the same name always maps to the same
     * encrypted entry and lookups work; values use AES256_GCM.
     */
    private fun createEncryptedPrefs(masterKeyAlias: String): SharedPreferences {
        return EncryptedSharedPreferences.create(
            PREFS_SECURE,
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * These getters return 0, false or 0L when the key was never written or has been removed, so a
     * missing value and a stored zero read the same.
     */
    fun getStreakDays(): Int = widgetPrefs.getInt(KEY_STREAK_DAYS, 0)
    fun getHasHitStreakGoal(): Boolean = widgetPrefs.getBoolean(KEY_HAS_HIT_STREAK_GOAL, false)
    fun getWidgetLastUpdated(): Long = widgetPrefs.getLong(KEY_WIDGET_LAST_UPDATED, 0L)
    fun getAppLastActive(): Long = widgetPrefs.getLong(KEY_APP_LAST_ACTIVE, 0L)
    fun getCardsRemaining(): Int = widgetPrefs.getInt(KEY_CARDS_REMAINING, 0)
    fun getCardsRemainingToDailyTarget(): Int = widgetPrefs.getInt(KEY_CARDS_REMAINING_TO_DAILY_TARGET, 0)
    /**
     * Falls back to "[]" both when the key is absent and when a null is read, so callers always
     * get a string to parse as a JSON array.
     */
    fun getStreakHistoryJson(): String = widgetPrefs.getString(KEY_STREAK_HISTORY, "[]") ?: "[]"
    fun getNextDayStartsAtHour(): Int = widgetPrefs.getInt(KEY_NEXT_DAY_STARTS_AT, DEFAULT_NEXT_DAY_STARTS_AT_HOUR)

    /**
     * Overwrites the hour that saveServerData also writes; whichever call runs last wins.
     */
    fun setNextDayStartsAtHour(hour: Int) {
        widgetPrefs.edit().putInt(KEY_NEXT_DAY_STARTS_AT, hour).commit()
    }

    /**
     * The contains check lets an override of 0 be told apart from no override: a missing key gives
     * null, and the 0 default is never returned.
     */
    fun getHourOverride(): Int? = if (widgetPrefs.contains(KEY_HOUR_OVERRIDE)) widgetPrefs.getInt(KEY_HOUR_OVERRIDE, 0) else null
    fun getForceWidgetServerFetch(): Boolean = widgetPrefs.getBoolean(KEY_FORCE_WIDGET_SERVER_FETCH, false)
    fun isWidgetLoggedIn(): Boolean = widgetPrefs.getBoolean(KEY_WIDGET_IS_LOGGED_IN, false)
    fun getWidgetKnowledgeBaseId(): String? = widgetPrefs.getString(KEY_WIDGET_KNOWLEDGE_BASE_ID, null)

    /**
     * Stamps both lastUpdated and appLastActive with the current time; two separate clock reads
     * are used, so the stamps can differ by a few milliseconds. Passing null history leaves the
     * stored history unchanged.
     */
    fun updateWidgetData(
        streakDays: Int,
        hasHitStreakGoal: Boolean,
        knowledgeBaseId: String,
        streakHistoryJson: String? = null,
    ) {
        val editor = widgetPrefs.edit()
            .putInt(KEY_STREAK_DAYS, streakDays)
            .putBoolean(KEY_HAS_HIT_STREAK_GOAL, hasHitStreakGoal)
            .putString(KEY_WIDGET_KNOWLEDGE_BASE_ID, knowledgeBaseId)
            .putLong(KEY_WIDGET_LAST_UPDATED, System.currentTimeMillis())
            .putLong(KEY_APP_LAST_ACTIVE, System.currentTimeMillis())
        if (streakHistoryJson != null) editor.putString(KEY_STREAK_HISTORY, streakHistoryJson)
        editor.commit()
    }

    /**
     * Unlike updateWidgetData, it also stores card counts and the day-start hour, and leaves
     * appLastActive untouched. A null history keeps the previous value.
     */
    fun saveServerData(
        streakDays: Int,
        hasHitStreakGoal: Boolean,
        cardsRemaining: Int,
        cardsRemainingToDailyTarget: Int,
        nextDayStartsAtHour: Int,
        knowledgeBaseId: String,
        streakHistoryJson: String? = null,
    ) {
        val editor = widgetPrefs.edit()
            .putInt(KEY_STREAK_DAYS, streakDays)
            .putBoolean(KEY_HAS_HIT_STREAK_GOAL, hasHitStreakGoal)
            .putInt(KEY_CARDS_REMAINING, cardsRemaining)
            .putInt(KEY_CARDS_REMAINING_TO_DAILY_TARGET, cardsRemainingToDailyTarget)
            .putInt(KEY_NEXT_DAY_STARTS_AT, nextDayStartsAtHour)
            .putString(KEY_WIDGET_KNOWLEDGE_BASE_ID, knowledgeBaseId)
            .putLong(KEY_WIDGET_LAST_UPDATED, System.currentTimeMillis())
        if (streakHistoryJson != null) editor.putString(KEY_STREAK_HISTORY, streakHistoryJson)
        editor.commit()
    }

    fun setCardsRemaining(cardsRemaining: Int) {
        // The KTX edit with commit = true writes synchronously, like the explicit commit calls
        // elsewhere in this class.
        widgetPrefs.edit(commit = true) { putInt(KEY_CARDS_REMAINING, cardsRemaining) }
    }

    fun setCardsRemainingToDailyTarget(cardsRemainingToDailyTarget: Int) {
        widgetPrefs.edit(commit = true) { putInt(KEY_CARDS_REMAINING_TO_DAILY_TARGET, cardsRemainingToDailyTarget) }
    }

    /**
     * After removal getCardsRemaining reads 0 again, the same as an explicit zero.
     */
    fun clearCardsRemaining() {
        widgetPrefs.edit(commit = true) { remove(KEY_CARDS_REMAINING) }
    }

    fun clearCardsRemainingToDailyTarget() {
        widgetPrefs.edit(commit = true) { remove(KEY_CARDS_REMAINING_TO_DAILY_TARGET) }
    }

    /**
     * The hour is stored as given with no range check; getHourOverride returns it until
     * clearHourOverride or clearAllWidgetData runs.
     */
    fun setHourOverride(hour24: Int) {
        widgetPrefs.edit(commit = true) { putInt(KEY_HOUR_OVERRIDE, hour24) }
    }

    fun clearHourOverride() {
        widgetPrefs.edit(commit = true) { remove(KEY_HOUR_OVERRIDE) }
    }

    fun setForceWidgetServerFetch(enabled: Boolean) {
        widgetPrefs.edit().putBoolean(KEY_FORCE_WIDGET_SERVER_FETCH, enabled).commit()
    }

    fun setWidgetIsLoggedIn(isLoggedIn: Boolean) {
        widgetPrefs.edit().putBoolean(KEY_WIDGET_IS_LOGGED_IN, isLoggedIn).commit()
    }

    fun clearForceWidgetServerFetch() {
        widgetPrefs.edit().remove(KEY_FORCE_WIDGET_SERVER_FETCH).commit()
    }

    /**
     * Removes all twelve widget keys in one commit, including the hour override, day-start hour
     * and login flag. The secure token and backend URL are not touched.
     */
    fun clearAllWidgetData() {
        widgetPrefs.edit()
            .remove(KEY_STREAK_DAYS)
            .remove(KEY_HAS_HIT_STREAK_GOAL)
            .remove(KEY_WIDGET_LAST_UPDATED)
            .remove(KEY_APP_LAST_ACTIVE)
            .remove(KEY_CARDS_REMAINING)
            .remove(KEY_CARDS_REMAINING_TO_DAILY_TARGET)
            .remove(KEY_STREAK_HISTORY)
            .remove(KEY_NEXT_DAY_STARTS_AT)
            .remove(KEY_HOUR_OVERRIDE)
            .remove(KEY_FORCE_WIDGET_SERVER_FETCH)
            .remove(KEY_WIDGET_IS_LOGGED_IN)
            .remove(KEY_WIDGET_KNOWLEDGE_BASE_ID)
            .commit()
    }

    // ==================== Secure Data Access ====================

    fun getSecureAuthToken(): String? = securePrefs.getString(KEY_SECURE_AUTH_TOKEN, null)
    /**
     * apply returns before the write reaches disk, but reads through the same SharedPreferences
     * instance see the new value at once.
     */
    fun setSecureAuthToken(token: String?) {
        securePrefs.edit().putString(KEY_SECURE_AUTH_TOKEN, token).apply()
    }

    fun getBackendUrl(): String? = securePrefs.getString(KEY_BACKEND_URL, null)
    fun setBackendUrl(url: String?) {
        securePrefs.edit().putString(KEY_BACKEND_URL, url).apply()
    }
}
