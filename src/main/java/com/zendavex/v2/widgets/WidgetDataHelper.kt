/*
 * Supplies the data a widget shows about the user's streak, choosing between values already stored
 * in AppDataStore and a fresh POST to the backend. getStreakData is the entry point. It weighs
 * whether any cache exists, a force-refresh flag, login state, whether the cached values agree
 * with each other and how recently the app was active, then either loads the stored values or
 * calls fetchAndCache. fetchAndCache runs fetchStreakData on the IO dispatcher and drops responses
 * for a knowledge base that is no longer selected. It saves accepted results back to the store, so
 * later loads read them.
 */
package com.zendavex.v2.widgets

import android.content.Context
import android.util.Log
import com.zendavex.v2.AppDataStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ==================== Streak API Client ====================

/**
 * Client for fetching streak data from the backend.
 */
class WidgetDataHelper(private val context: Context) {

    /**
     * The single shared store for the auth token, backend URL, selected widget knowledge base,
     * cached streak values and refresh flags. Every method here reads it and fetchAndCache writes
     * it.
     */
    private val dataStore = AppDataStore(context)

    companion object {
        private const val FETCH_TIMEOUT_MS = 5000

        /** Window within which we trust in-app local data */
        private const val LOCAL_DATA_WINDOW_MINUTES = 30
        // 30 * 60 * 1000 = 1,800,000 ms. The L suffix makes the product a Long so it can be
        // subtracted from currentTimeMillis.
        private const val LOCAL_DATA_WINDOW_MS = LOCAL_DATA_WINDOW_MINUTES * 60 * 1000L
    }

    /**
     * Gets the auth token from secure storage.
     */
    fun getAuthToken(): String? = dataStore.getSecureAuthToken()

    /**
     * Checks if user is logged in.
     */
    fun isLoggedIn(): Boolean = getAuthToken() != null

    /**
     * Fetches streak data from the backend.
     */
    private suspend fun fetchStreakData(): APIResult<StreakAPIResponse> = withContext(Dispatchers.IO) {
        // Any exception becomes APIResult.Error, including a JSONException when a required key
        // like streakDays is missing, so callers never see a throw.
        try {
            val authToken = getAuthToken()
                ?: return@withContext APIResult.Error("No auth token found")

            val backendUrl = dataStore.getBackendUrl()
                ?: return@withContext APIResult.Error("No backend URL found")

            val url = URL("$backendUrl/widgets/get_streak_data")
            val connection = url.openConnection() as HttpURLConnection

            connection.apply {
                requestMethod = "POST"
                connectTimeout = FETCH_TIMEOUT_MS
                readTimeout = FETCH_TIMEOUT_MS
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-auth-token", authToken)
                doOutput = true
            }

            // putOpt leaves the key out when the id is null, so with no selected knowledge base
            // the body is just {}.
            val widgetKnowledgeBaseId = dataStore.getWidgetKnowledgeBaseId()
            val requestBody = JSONObject()
                .putOpt("knowledgeBaseId", widgetKnowledgeBaseId)

            // The body must be written before responseCode is read, because reading responseCode
            // sends the request.
            connection.outputStream.use { os ->
                os.write(requestBody.toString().toByteArray())
            }

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val jsonResponse = JSONObject(response)
                val data = jsonResponse.getJSONObject("data")

                val knowledgeBaseId = data.getString("knowledgeBaseId")
                // Only enforced when a specific knowledge base was requested. With a null request,
                // any returned id is accepted.
                if (widgetKnowledgeBaseId != null && knowledgeBaseId != widgetKnowledgeBaseId) {
                    return@withContext APIResult.Error(
                        "Streak API returned data for a different knowledge base"
                    )
                }

                // requestedKnowledgeBaseId is kept so fetchAndCache can compare it with the store
                // after the suspension. Missing optional fields fall back to 0 for
                // cardsRemainingToDailyTarget and to the stored hour for nextDayStartsAt.
                val streakResponse = StreakAPIResponse(
                    requestedKnowledgeBaseId = widgetKnowledgeBaseId,
                    knowledgeBaseId = knowledgeBaseId,
                    streakDays = data.getInt("streakDays"),
                    hasHitStreakGoal = data.getBoolean("hasHitStreakGoal"),
                    cardsRemaining = data.getInt("cardsRemaining"),
                    cardsRemainingToDailyTarget = data.optInt("cardsRemainingToDailyTarget", 0),
                    nextDayStartsAtHour = data.optInt("nextDayStartsAt", dataStore.getNextDayStartsAtHour()),
                    streakHistory = parseStreakHistoryJson(data.optJSONArray("streakHistory")?.toString())
                )
                APIResult.Success(streakResponse)
            } else {
                // errorStream can be null, for example when the server sent no body, and then the
                // message becomes "Unknown error".
                val errorResponse = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: "Unknown error"
                APIResult.Error("API request failed: $errorResponse")
            }
        } catch (e: Exception) {
            APIResult.Error("Failed to fetch streak data: ${e.message}")
        }
    }

    /**
     * Gets streak data with smart fallback logic.
     * Decides whether to use local data (when app is active) or fetch from server.
     */
    suspend fun getStreakData(): StreakData {
        // A lastUpdated of 0 is treated as never having cached anything.
        val hasCachedData = dataStore.getWidgetLastUpdated() > 0
        val forceServerFetch = dataStore.getForceWidgetServerFetch()
        val isLoggedIn = isLoggedIn()

        // If there's no cached selected knowledge base and no server refresh is pending,
        // serve cached data.
        if (hasCachedData && dataStore.getWidgetKnowledgeBaseId() == null && !forceServerFetch) {
            return loadStreakData(dataStore, null)
        }

        // If this forced fetch fails it returns null and execution falls through to the checks
        // below rather than returning.
        if (forceServerFetch && isLoggedIn) {
            fetchAndCache(seedValue = null)?.let { return it }
        }

        // No cached data yet: fetch from server to seed values.
        if (!hasCachedData && isLoggedIn) {
            Log.d("WidgetsPlugin", "No cached widget data found. Fetching from server to seed values.")
            fetchAndCache(seedValue = null)?.let { return it }
        }

        // Cached data is inconsistent if the goal is marked as hit while cards still remain
        val cacheIsInvalid = dataStore.getHasHitStreakGoal() && dataStore.getCardsRemaining() > 0

        // Check if app was active recently (within 30 minutes)
        val appLastActive = dataStore.getAppLastActive()
        // Example: now 10:00 and last active 9:40. 9:40 is later than 9:30, so the app counts as
        // recently active.
        val appWasActiveRecently = appLastActive > System.currentTimeMillis() - LOCAL_DATA_WINDOW_MS

        if (appWasActiveRecently && !cacheIsInvalid && !forceServerFetch) {
            Log.d("WidgetsPlugin", "Using local data (app active within $LOCAL_DATA_WINDOW_MINUTES min)")
            return loadStreakData(dataStore, null)
        }

        if (cacheIsInvalid) {
            Log.d("WidgetsPlugin", "Cached data is invalid, fetching from server")
        }

        // A logged-out user always gets cached values, even when the cache is invalid or a refresh
        // is forced.
        if (!isLoggedIn) {
            return loadStreakData(dataStore, null)
        }

        // Reached when the app was idle, the cache is invalid or a forced fetch failed. A failed
        // fetch falls back to the cache.
        return fetchAndCache(seedValue = null) ?: loadStreakData(dataStore, null)
    }

    private suspend fun fetchAndCache(seedValue: Int?): StreakData? {
        when (val result = fetchStreakData()) {
            is APIResult.Success -> {
                // The selection may have changed while the request was suspended, and caching then
                // would store data for the wrong knowledge base. A null request matches only a
                // still-null selection.
                if (dataStore.getWidgetKnowledgeBaseId() != result.data.requestedKnowledgeBaseId) {
                    Log.d("WidgetsPlugin", "Discarding streak response after knowledge base changed")
                    return null
                }

                // lastUpdated is stamped with the local time of receipt, and hourOverride comes
                // from the store rather than the response.
                val streakData = StreakData(
                    streakDays = result.data.streakDays,
                    hasHitStreakGoal = result.data.hasHitStreakGoal,
                    lastUpdated = System.currentTimeMillis(),
                    cardsRemaining = result.data.cardsRemaining,
                    cardsRemainingToDailyTarget = result.data.cardsRemainingToDailyTarget,
                    streakHistory = result.data.streakHistory,
                    hourOverride = dataStore.getHourOverride(),
                    seedValue = seedValue,
                    nextDayStartsAtHour = result.data.nextDayStartsAtHour
                )

                // Stores the knowledge base id the server returned, which can differ from the
                // requested one only when the request had none.
                dataStore.saveServerData(
                    streakDays = streakData.streakDays,
                    hasHitStreakGoal = streakData.hasHitStreakGoal,
                    cardsRemaining = streakData.cardsRemaining,
                    cardsRemainingToDailyTarget = streakData.cardsRemainingToDailyTarget,
                    nextDayStartsAtHour = streakData.nextDayStartsAtHour,
                    knowledgeBaseId = result.data.knowledgeBaseId,
                    streakHistoryJson = stringifyStreakHistory(streakData.streakHistory)
                )
                return streakData
            }

            is APIResult.Error -> {
                // Failures are only logged. The null return lets getStreakData fall back to cached
                // values.
                Log.e("WidgetsPlugin", "Streak API fetch failed: ${result.message}")
            }
        }
        return null
    }
}
