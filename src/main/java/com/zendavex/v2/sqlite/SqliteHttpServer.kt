/*
 * Runs a loopback-only HTTP server that takes JSON POST bodies, checks a random password generated
 * at each start, and passes single SQL statements or atomic batches to handler while allowing only
 * one request at a time per database. serve sends POST to handlePost, which parses the body and
 * removes the password and requestId from it in preparePostRequest. The debug-state and
 * request-status paths are answered at once; other requests are recorded as queued, wait on the
 * fair lock for their database, and then run through handlePostUnlocked for authorization,
 * duplicate checks and dispatch. Concurrent maps shared across request threads track each request
 * ID as pending, then active, then finished, along with per-database debug state and the last
 * executed ID. ensureStarted must run before any request can be authorized, and stopServer clears
 * all of this state.
 */
package com.zendavex.v2.sqlite

import android.os.SystemClock
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Socket
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SqliteHttpServer(private val handler: SqliteHttpHandler) : NanoHTTPD("127.0.0.1", 0) {
    /**
     * Per database key, the requestId of the last request whose handling returned normally,
     * including an unknown-path 404. isDuplicateRequest compares an incoming ID only against this
     * one value.
     */
    private val lastRequestIdExecutedByDb = ConcurrentHashMap<String, Double>()
    /**
     * Debug state of the request that currently holds each database's lock, read by the
     * debug-state endpoint from other threads.
     */
    private val currentRequestStates = ConcurrentHashMap<String, RequestDebugState>()
    /**
     * elapsedRealtime at which each database's lock was last acquired; used to report how long it
     * has been held.
     */
    private val lockAcquiredAtElapsedMsByDb = ConcurrentHashMap<String, Long>()
    private val totalRequestsServed = AtomicLong(0)
    /**
     * Lifecycles of requests now running under their database lock. The Double key matches how
     * requestId is parsed from JSON numbers or numeric strings.
     */
    private val activeRequestLifecycles = ConcurrentHashMap<Double, RequestLifecycle>()
    /**
     * Keeps finished lifecycles in insertion order (accessOrder false) so the oldest can be
     * evicted. LinkedHashMap is not thread-safe, so every read, write and clear is wrapped in
     * synchronized on this map.
     */
    private val finishedRequestLifecycles = object : LinkedHashMap<Double, RequestLifecycle>(
        FINISHED_LIFECYCLES_TO_KEEP,
        0.75f,
        false
    ) {
        // Called after each put: the 10,001st distinct ID evicts the earliest inserted one.
        // Putting an existing key again does not move it in the order.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Double, RequestLifecycle>): Boolean {
            return size > FINISHED_LIFECYCLES_TO_KEEP
        }
    }
    /**
     * Authorized requests with an ID that have arrived but do not yet hold their database lock.
     */
    private val pendingRequestLifecycles = ConcurrentHashMap<Double, RequestLifecycle>()
    /**
     * IDs now waiting for a lock; handleRequestStatus checks this set before any lifecycle to
     * report "waiting".
     */
    private val waitingRequestIds = ConcurrentHashMap.newKeySet<Double>()

    @Volatile
    private var password: String? = null

    @Volatile
    private var serverStartedAtSystemMs: Long? = null

    @Volatile
    private var lastErrorMessage: String? = null

    @Volatile
    private var lastCompletedRequestState: RequestDebugState? = null

    @Volatile
    private var lastBulkDownloadProgress: BulkDownloadProgress? = null

    @Volatile
    private var lastFinishedRequestLifecycle: RequestLifecycle? = null

    /**
     * Disables Nagle's algorithm on accepted loopback connections so small requests
     * and responses are sent without delay.
     */
    override fun createClientHandler(socket: Socket, inputStream: InputStream): ClientHandler {
        socket.tcpNoDelay = true
        return super.createClientHandler(socket, inputStream)
    }

    /**
     * One fair lock per database, so requests against the same database are handled one at a time.
     */
    private val requestHandlingLocks = ConcurrentHashMap<String, ReentrantLock>()

    private fun requestLockFor(database: String): ReentrantLock {
        // The ConcurrentMap getOrPut returns whichever lock ended up in the map, so racing threads
        // for one database share a lock. Each lock is fair (oldest waiter first) and is never
        // removed.
        return requestHandlingLocks.getOrPut(database) { ReentrantLock(true) }
    }

    /**
     * Synchronized so concurrent callers cannot start the server twice. A fresh start generates a
     * new password and clears duplicate tracking; an already running server keeps its password
     * unless it is null.
     */
    @Synchronized
    fun ensureStarted(): ServerInfo {
        if (!isAlive) {
            password = generatePassword()
            lastRequestIdExecutedByDb.clear()
            // Starts NanoHTTPD's listener with a 5000 ms socket read timeout and a non-daemon
            // thread.
            start(5000, false)
            serverStartedAtSystemMs = System.currentTimeMillis()
        } else if (password == null) {
            password = generatePassword()
        }
        return ServerInfo(
            port = listeningPort,
            protocolVersion = PROTOCOL_VERSION,
            password = password!!
        )
    }

    /**
     * A restart issues a new password and may bind a different port, so clients holding the old
     * ServerInfo get 401 until they fetch the new one.
     */
    @Synchronized
    fun forceRestart(): ServerInfo {
        stopServer()
        return ensureStarted()
    }

    /**
     * Stops the listener and resets every tracked value, so counters and lifecycles start empty on
     * the next ensureStarted.
     */
    fun stopServer() {
        stop()
        password = null
        lastRequestIdExecutedByDb.clear()
        currentRequestStates.clear()
        lastCompletedRequestState = null
        lockAcquiredAtElapsedMsByDb.clear()
        lastErrorMessage = null
        serverStartedAtSystemMs = null
        lastBulkDownloadProgress = null
        totalRequestsServed.set(0)
        activeRequestLifecycles.clear()
        lastFinishedRequestLifecycle = null
        synchronized(finishedRequestLifecycles) {
            finishedRequestLifecycles.clear()
        }
        pendingRequestLifecycles.clear()
        waitingRequestIds.clear()
    }

    /**
     * Only stored and shown in the debug-state response; a null totalBytes is left out of that
     * JSON.
     */
    fun updateBulkDownloadProgress(downloadedBytes: Long, totalBytes: Long?) {
        lastBulkDownloadProgress = BulkDownloadProgress(
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            updatedAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Returned to the caller that starts the server; clients must send this password in the
     * "password" field of every POST body.
     */
    data class ServerInfo(
        val port: Int,
        val protocolVersion: Int,
        val password: String
    )

    private data class BulkDownloadProgress(
        val downloadedBytes: Long,
        val totalBytes: Long?,
        val updatedAtMs: Long,
    )

    /**
     * Entry point for every HTTP request. Validation failures thrown as IllegalArgumentException
     * become 400 with their message; anything else becomes 500 with the message, or the class name
     * if the message is blank. CORS headers are added to every response, including errors.
     */
    override fun serve(session: IHTTPSession): Response {
        val response = try {
            when (session.method) {
                Method.POST -> handlePost(session)
                Method.OPTIONS -> handleOptions(session)
                else -> errorResponse(Response.Status.METHOD_NOT_ALLOWED, "Unsupported method ${session.method}")
            }
        } catch (ex: IllegalArgumentException) {
            errorResponse(Response.Status.BAD_REQUEST, ex.message ?: "Invalid request")
        } catch (ex: Throwable) {
            val description = ex.message?.takeIf { it.isNotBlank() } ?: ex.javaClass.simpleName
            Log.e("SqliteHttpServer", "Error: $ex")
            errorResponse(Response.Status.INTERNAL_ERROR, description)
        }

        return applyCorsHeaders(response, session)
    }

    /**
     * A lifecycle is queued (running false, completedSuccessfully null), running, or finished
     * (running false, completedSuccessfully set). Each change builds a new instance.
     */
    data class RequestLifecycle(
        val requestId: Double,
        val path: String,
        val startedAtMs: Long,
        val lastUpdatedAtMs: Long = startedAtMs,
        val running: Boolean,
        val completedSuccessfully: Boolean? = null,
        val errorMessage: String? = null,
    )

    /**
     * Answered before any database lock is taken, so it still reports while a long query holds
     * one.
     */
    private fun handleDebugStateRequest(providedPassword: String?): Response {
        if (!isAuthorized(providedPassword)) {
            return errorResponse(Response.Status.UNAUTHORIZED, "Unauthorized")
        }
        return jsonResponse(Response.Status.OK, buildDebugStateResponse())
    }

    /**
     * Looks up the ID in the active, pending and finished maps in that order, and the waiting set
     * takes precedence over all of them. For example, an ID still queued reports "waiting" with
     * known true; an ID never seen, or evicted after 10,000 newer finishes, reports "unknown" with
     * known false.
     */
    private fun handleRequestStatus(providedPassword: String?, requestId: Double?): Response {
        if (!isAuthorized(providedPassword)) {
            return errorResponse(Response.Status.UNAUTHORIZED, "Unauthorized")
        }
        if (requestId == null) {
            return errorResponse(Response.Status.BAD_REQUEST, "Missing requestId")
        }
        val lifecycle = activeRequestLifecycles[requestId]
            ?: pendingRequestLifecycles[requestId]
            ?: synchronized(finishedRequestLifecycles) { finishedRequestLifecycles[requestId] }
        val isWaiting = waitingRequestIds.contains(requestId)
        val payload = JSONObject().apply {
            put("requestId", requestId)
            put("waiting", isWaiting)
            put("status", when {
                isWaiting -> "waiting"
                lifecycle?.running == true -> "running"
                lifecycle?.completedSuccessfully == true -> "completed"
                lifecycle?.completedSuccessfully == false -> "error"
                else -> "unknown"
            })
            if (lifecycle != null) {
                put("known", true)
                put("running", lifecycle.running)
                put("path", lifecycle.path)
                put("startedAtMs", lifecycle.startedAtMs)
                put("lastUpdatedAtMs", lifecycle.lastUpdatedAtMs)
                lifecycle.completedSuccessfully?.let { put("completedSuccessfully", it) }
                lifecycle.errorMessage?.let { put("errorMessage", it) }
            } else if (isWaiting) {
                put("known", true)
                put("running", false)
            } else {
                put("known", false)
                put("running", false)
            }
        }
        return jsonResponse(Response.Status.OK, payload)
    }

    /**
     * The body is parsed before the path is checked, so malformed JSON yields 400 on every path,
     * including the debug paths.
     */
    private fun handlePost(session: IHTTPSession): Response {
        val requestReceivedAtSystemMs = System.currentTimeMillis()
        val uriLower = session.uri.lowercase()

        val preparedRequest = preparePostRequest(session, requestReceivedAtSystemMs)

        when (uriLower) {
            // These two paths return before the lock so they can observe requests that are queued
            // or running.
            DEBUG_STATE_PATH -> return handleDebugStateRequest(preparedRequest.providedPassword)
            REQUEST_STATUS_PATH -> return handleRequestStatus(preparedRequest.providedPassword, preparedRequest.requestId)
        }

        val waitingStartedAtElapsedMs = SystemClock.elapsedRealtime()
        // Only authorized requests that carry an ID get a queued entry, so rejected callers add
        // nothing to the lifecycle maps.
        if (preparedRequest.requestId != null && isAuthorized(preparedRequest.providedPassword)) {
            trackRequestLifecycleQueued(preparedRequest.requestId, session.uri)
        }

        // Serialize request handling per database.
        val database = preparedRequest.payload.optString("database", "")
        val requestHandlingLock = requestLockFor(database)
        // Blocks until the lock is free. Fairness makes waiters for the same database run in
        // arrival order, and the wait since the timestamp above becomes waitingForLockMs.
        requestHandlingLock.lock()
        val acquiredAtElapsedMs = SystemClock.elapsedRealtime()
        lockAcquiredAtElapsedMsByDb[database] = acquiredAtElapsedMs
        val debugState = RequestDebugState(
            method = session.method,
            path = session.uri,
            threadName = Thread.currentThread().name,
            startedAtElapsedMs = acquiredAtElapsedMs,
            startedAtSystemMs = System.currentTimeMillis(),
            waitingForLockMs = acquiredAtElapsedMs - waitingStartedAtElapsedMs,
        )
        // Any earlier entry for this database is replaced; only the lock holder writes here.
        currentRequestStates[database] = debugState

        return try {
            // Runs entirely while this thread holds the database lock; the returned status code is
            // recorded for debug output.
            handlePostUnlocked(session, debugState, preparedRequest, database).also {
                debugState.responseStatusCode = it.status?.requestStatus
            }
        } catch (ex: Throwable) {
            // Failure is recorded and the exception rethrown so serve still turns it into a 400 or
            // 500 response.
            debugState.handledSuccessfully = false
            debugState.errorMessage = ex.message ?: ex.javaClass.simpleName
            lastErrorMessage = debugState.errorMessage
            throw ex
        } finally {
            // Bookkeeping finishes before the unlock at the end, so the next waiter never sees
            // this request's state as current.
            val completedAtElapsedMs = SystemClock.elapsedRealtime()
            debugState.completedAtElapsedMs = completedAtElapsedMs
            debugState.completedAtSystemMs = System.currentTimeMillis()
            debugState.durationMs = completedAtElapsedMs - debugState.startedAtElapsedMs
            // Early returns such as 401, missing ID or 409 leave this null and errorMessage null,
            // so they are recorded as true.
            if (debugState.handledSuccessfully == null) {
                debugState.handledSuccessfully = debugState.errorMessage == null
            }
            // requestId is set only once a request has started, so requests refused earlier
            // complete no lifecycle; their queued entry was either never made or cleared by
            // clearQueuedLifecycle.
            debugState.requestId?.let {
                trackRequestLifecycleCompletion(it, debugState.handledSuccessfully == true, debugState.errorMessage)
            }
            // A copy, so later changes to debugState do not alter the stored last-completed
            // record.
            lastCompletedRequestState = debugState.snapshot()

            // The two-argument remove deletes only if the map still holds an equal value, leaving
            // a newer entry for the same database in place.
            currentRequestStates.remove(database, debugState)
            lockAcquiredAtElapsedMsByDb.remove(database, acquiredAtElapsedMs)
            totalRequestsServed.incrementAndGet()
            requestHandlingLock.unlock()
        }
    }

    /**
     * Must be called with the database lock held. Order: password check, requestId check,
     * duplicate check, then dispatch by path.
     */
    private fun handlePostUnlocked(
        session: IHTTPSession,
        debugState: RequestDebugState,
        preparedRequest: PreparedPostRequest,
        database: String,
    ): Response {
        val payload = preparedRequest.payload
        val providedPassword = preparedRequest.providedPassword
        val requestId = preparedRequest.requestId

        if (!isAuthorized(providedPassword)) {
            return errorResponse(Response.Status.UNAUTHORIZED, "Unauthorized")
        }
        if (requestId == null) {
            return errorResponse(Response.Status.BAD_REQUEST, "Missing requestId")
        }

        // Batch requests skip this check; their requestId, batchChannelId and batchSequence are
        // passed to handler instead. For example, two back-to-back /query requests on database "a"
        // with requestId 7: the second gets 409 with errorCode REQUEST_ALREADY_HANDLED and
        // handledSuccessfully true.
        if (debugState.path.lowercase() != QUERY_BATCH_PATH && isDuplicateRequest(database, requestId)) {
            // This request will not start, so its queued entry is dropped here rather than
            // completed.
            clearQueuedLifecycle(requestId)
            return errorResponse(
                Response.Status.CONFLICT,
                REQUEST_ALREADY_HANDLED_ERROR_MESSAGE,
                requestId,
                REQUEST_ALREADY_HANDLED_ERROR_CODE,
                true,
            )
        }

        // Set only for a request that starts, so a refused one leaves another's lifecycle alone.
        debugState.requestId = requestId
        trackRequestLifecycleStart(requestId, debugState.path)

        return try {
            when (session.uri.lowercase()) {
                QUERY_PATH -> {
                    // Thrown after the lifecycle has started, so it reaches the finally in
                    // handlePost as a failed completion and serve answers 400.
                    if (database.isEmpty()) {
                        throw IllegalArgumentException("database is required")
                    }
                    debugState.database = database
                    // The value is trimmed; an absent or blank statement gives 400 "statement is
                    // required".
                    val statement = requireString(payload, "statement")
                    debugState.statementPreview = statement.safePreview()
                    val valuesJsonValue = payload.opt("values")
                    val valuesParseStartedAtElapsedMs = SystemClock.elapsedRealtime()
                    // A JSONArray is used as is, and absent or JSON null becomes null. Anything
                    // else is re-parsed from its string form: the string "[1,\"x\"]" gives a
                    // two-element array, while a non-array string throws JSONException, which
                    // serve maps to 500.
                    val values = valuesJsonValue.toJSONArray()
                    val valuesParseFinishedAtElapsedMs = SystemClock.elapsedRealtime()
                    debugState.valuesCount = values?.length()
                    // A blank or absent clientId is passed as null.
                    val clientId = payload.optString("clientId").takeIf { it.isNotBlank() }
                    val result = handler.handleQuery(database, statement, values, clientId)
                    // Adds this server's lock wait to any value handler already put in the result
                    // (0 if absent): for example, 12 ms here plus 3 ms reported gives 15.
                    result.put(
                        "nativeWaitingForLockMs",
                        debugState.waitingForLockMs + result.optLong("nativeWaitingForLockMs", 0L)
                    )
                    result.put("nativeRequestParseMs", preparedRequest.parseBodyAndExtractMs)
                    result.put(
                        "nativeValuesToJsArrayMs",
                        valuesParseFinishedAtElapsedMs - valuesParseStartedAtElapsedMs
                    )
                    result.put("nativeRequestReceivedAtSystemMs", preparedRequest.requestReceivedAtSystemMs)
                    result.put("nativeResponseReadyAtSystemMs", System.currentTimeMillis())
                    jsonResponse(Response.Status.OK, result)
                }
                QUERY_BATCH_PATH -> {
                    if (database.isEmpty()) {
                        throw IllegalArgumentException("database is required")
                    }
                    debugState.database = database
                    // optJSONArray returns null both when the field is absent and when it is not
                    // an array, so both give 400.
                    val queries = payload.optJSONArray("queries")
                        ?: throw IllegalArgumentException("queries is required")
                    val batchChannelId = requireString(payload, "batchChannelId")
                    // IDs longer than 128 characters are refused with 400 before reaching handler.
                    if (batchChannelId.length > 128) {
                        throw IllegalArgumentException("batchChannelId is too long")
                    }
                    // Must be a JSON number with a positive whole value; 3 passes, while 0, -1,
                    // 3.5 or the string "3" give 400.
                    val batchSequence = requirePositiveLong(payload, "batchSequence")
                    debugState.statementPreview = "atomic batch (${queries.length()} statements)"
                    // For batches this field holds the statement count, not a count of bound
                    // values.
                    debugState.valuesCount = queries.length()
                    val clientId = payload.optString("clientId").takeIf { it.isNotBlank() }
                    val result = handler.handleQueryBatch(
                        database = database,
                        queries = queries,
                        requestId = requestId,
                        batchChannelId = batchChannelId,
                        batchSequence = batchSequence,
                        clientId = clientId,
                    )
                    result.put(
                        "nativeWaitingForLockMs",
                        debugState.waitingForLockMs + result.optLong("nativeWaitingForLockMs", 0L)
                    )
                    result.put("nativeRequestParseMs", preparedRequest.parseBodyAndExtractMs)
                    result.put("nativeRequestReceivedAtSystemMs", preparedRequest.requestReceivedAtSystemMs)
                    result.put("nativeResponseReadyAtSystemMs", System.currentTimeMillis())
                    jsonResponse(Response.Status.OK, result)
                }
                else -> errorResponse(Response.Status.NOT_FOUND, "Unknown path ${session.uri}")
            }.also {
                // Runs only when a branch returns normally, including the unknown-path 404, so
                // that response also counts as success and records its ID.
                debugState.handledSuccessfully = true
                lastRequestIdExecutedByDb[database] = requestId
            }
        } catch (ex: Throwable) {
            // Marked false here so the finally in handlePost does not infer success, then
            // rethrown.
            debugState.handledSuccessfully = false
            throw ex
        }
    }

    private fun handleOptions(session: IHTTPSession): Response {
        // CORS preflight; answered without taking any request lock.
        val response = newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
        // Echoes the headers the browser asks to send, or allows just Content-Type when none are
        // named; serve adds the origin headers afterwards.
        response.addHeader("Access-Control-Allow-Methods", "POST,OPTIONS")
        response.addHeader(
            "Access-Control-Allow-Headers",
            session.headers["access-control-request-headers"]?.takeIf { it.isNotBlank() } ?: "Content-Type",
        )
        return response
    }

    /**
     * Aggregates all per-database locks into one summary and also lists each one. isFair is a
     * constant because every lock from requestLockFor is fair.
     */
    private fun buildDebugStateResponse(): JSONObject {
        val nowElapsedMs = SystemClock.elapsedRealtime()
        val json = JSONObject()
        json.put("timestampMs", System.currentTimeMillis())

        val server = JSONObject()
        server.put("isAlive", isAlive)
        server.put("port", listeningPort)
        server.put("protocolVersion", PROTOCOL_VERSION)
        serverStartedAtSystemMs?.let { server.put("startedAtMs", it) }
        json.put("server", server)

        val lock = JSONObject()
        val locks = requestHandlingLocks.entries.toList()
        lock.put("isLocked", locks.any { it.value.isLocked })
        // Evaluated on the thread serving the debug request, which takes no database lock.
        lock.put("isHeldByCurrentThread", locks.any { it.value.isHeldByCurrentThread })
        lock.put("isFair", true)
        lock.put("queueLength", locks.sumOf { it.value.queueLength })
        // Uses the oldest acquisition time: locks taken at 1000 and 1500 with now at 2000 report
        // 1000.
        lockAcquiredAtElapsedMsByDb.values.minOrNull()?.let {
            lock.put("heldDurationMs", nowElapsedMs - it)
        }
        val perDatabase = JSONObject()
        locks.forEach { (dbKey, itemLock) ->
            val entry = JSONObject()
            entry.put("isLocked", itemLock.isLocked)
            entry.put("queueLength", itemLock.queueLength)
            lockAcquiredAtElapsedMsByDb[dbKey]?.let {
                entry.put("heldDurationMs", nowElapsedMs - it)
            }
            perDatabase.put(dbKey.ifEmpty { "(none)" }, entry)
        }
        lock.put("perDatabase", perDatabase)
        json.put("lock", lock)

        if (lastRequestIdExecutedByDb.isNotEmpty()) {
            val lastRequestIds = JSONObject()
            lastRequestIdExecutedByDb.forEach { (dbKey, requestIdValue) ->
                lastRequestIds.put(dbKey.ifEmpty { "(none)" }, requestIdValue)
            }
            json.put("lastRequestIdExecutedByDb", lastRequestIds)
        }

        // States are copied before reading, since their owning threads keep changing them.
        // currentRequest is the one that started earliest, and the full list appears only when
        // more than one database is busy.
        val currentStates = currentRequestStates.values.map { it.snapshot() }
        currentStates.minByOrNull { it.startedAtElapsedMs }?.let { current ->
            json.put("currentRequest", current.toJson(nowElapsedMs))
        }
        if (currentStates.size > 1) {
            json.put("currentRequests", JSONArray().apply {
                currentStates.forEach { put(it.toJson(nowElapsedMs)) }
            })
        }
        lastCompletedRequestState?.snapshot()?.let { lastCompleted ->
            json.put("lastCompletedRequest", lastCompleted.toJson(nowElapsedMs))
        }
        json.put("totalRequestsServed", totalRequestsServed.get())
        lastErrorMessage?.let { json.put("lastErrorMessage", it) }
        lastBulkDownloadProgress?.let { progress ->
            json.put(
                "bulkDownloadProgress",
                JSONObject().apply {
                    put("downloadedBytes", progress.downloadedBytes)
                    progress.totalBytes?.let { put("totalBytes", it) }
                    put("updatedAtMs", progress.updatedAtMs)
                }
            )
        }

        return json
    }

    private fun RequestDebugState.toJson(nowElapsedMs: Long): JSONObject {
        return JSONObject().apply {
            put("path", path)
            put("method", method.toString())
            put("threadName", threadName)
            put("startedAtElapsedMs", startedAtElapsedMs)
            put("startedAtSystemMs", startedAtSystemMs)
            put("waitingForLockMs", waitingForLockMs)
            // A completed request reports its recorded duration; one still running reports elapsed
            // time so far (started at 5000, now 5300 gives 300), never below zero.
            put("durationMs", (durationMs ?: (nowElapsedMs - startedAtElapsedMs)).coerceAtLeast(0L))
            requestId?.let { put("requestId", it) }
            database?.let { put("database", it) }
            statementPreview?.let { put("statementPreview", it) }
            valuesCount?.let { put("valuesCount", it) }
            handledSuccessfully?.let { put("handledSuccessfully", it) }
            errorMessage?.let { put("errorMessage", it) }
            responseStatusCode?.let { put("responseStatusCode", it) }
            completedAtElapsedMs?.let { put("completedAtElapsedMs", it) }
            completedAtSystemMs?.let { put("completedAtSystemMs", it) }
        }
    }

    /**
     * Overwrites any pending entry with the same ID, so the queue time resets for a resent ID.
     */
    private fun trackRequestLifecycleQueued(requestId: Double, path: String) {
        val now = System.currentTimeMillis()
        pendingRequestLifecycles[requestId] = RequestLifecycle(
            requestId = requestId,
            path = path,
            startedAtMs = now,
            lastUpdatedAtMs = now,
            running = false,
        )
        waitingRequestIds.add(requestId)
    }

    /**
     * Keeps the queue-time path and startedAtMs, so startedAtMs includes lock waiting: queued at
     * 100 and started at 250 gives startedAtMs 100 and lastUpdatedAtMs 250.
     */
    private fun trackRequestLifecycleStart(requestId: Double, path: String) {
        val now = System.currentTimeMillis()
        val existingPending = pendingRequestLifecycles.remove(requestId)
        waitingRequestIds.remove(requestId)
        activeRequestLifecycles[requestId] = RequestLifecycle(
            requestId = requestId,
            path = existingPending?.path ?: path,
            startedAtMs = existingPending?.startedAtMs ?: now,
            lastUpdatedAtMs = now,
            running = true,
        )
    }

    /**
     * Falls back to the pending entry, and then to path "unknown" and the current time, so a
     * finished record is always written even with no earlier entry.
     */
    private fun trackRequestLifecycleCompletion(requestId: Double, success: Boolean, errorMessage: String?) {
        val now = System.currentTimeMillis()
        val lifecycle = activeRequestLifecycles.remove(requestId) ?: pendingRequestLifecycles.remove(requestId)
        waitingRequestIds.remove(requestId)
        val finalLifecycle = RequestLifecycle(
            requestId = requestId,
            path = lifecycle?.path ?: "unknown",
            startedAtMs = lifecycle?.startedAtMs ?: now,
            lastUpdatedAtMs = now,
            running = false,
            completedSuccessfully = success,
            errorMessage = errorMessage,
        )
        synchronized(finishedRequestLifecycles) {
            finishedRequestLifecycles[requestId] = finalLifecycle
        }
        lastFinishedRequestLifecycle = finalLifecycle
    }

    private fun clearQueuedLifecycle(requestId: Double?) {
        if (requestId == null) return
        pendingRequestLifecycles.remove(requestId)
        waitingRequestIds.remove(requestId)
    }

    /**
     * The password and requestId are removed from the payload before any other code reads it. The
     * measured time covers body reading, JSON parsing and this extraction.
     */
    private fun preparePostRequest(session: IHTTPSession, requestReceivedAtSystemMs: Long): PreparedPostRequest {
        val parseStartedAtElapsedMs = SystemClock.elapsedRealtime()
        val payload = parseJsonBody(session)
        // A blank or absent password becomes null, which isAuthorized rejects.
        val providedPassword = payload.optString(PASSWORD_FIELD, "").takeIf { it.isNotBlank() }
        payload.remove(PASSWORD_FIELD)
        val requestId = extractRequestId(payload)
        payload.remove(REQUEST_ID_FIELD)
        val parseFinishedAtElapsedMs = SystemClock.elapsedRealtime()
        return PreparedPostRequest(
            payload = payload,
            providedPassword = providedPassword,
            requestId = requestId,
            parseBodyAndExtractMs = parseFinishedAtElapsedMs - parseStartedAtElapsedMs,
            requestReceivedAtSystemMs = requestReceivedAtSystemMs,
        )
    }

    /**
     * Mutable fields are written by the thread holding the lock while debug requests read them
     * from other threads, which is why readers take snapshots.
     */
    data class RequestDebugState(
        val method: Method,
        val path: String,
        val threadName: String,
        val startedAtElapsedMs: Long,
        val startedAtSystemMs: Long,
        val waitingForLockMs: Long,
        var requestId: Double? = null,
        var database: String? = null,
        var statementPreview: String? = null,
        var valuesCount: Int? = null,
        var handledSuccessfully: Boolean? = null,
        var errorMessage: String? = null,
        var responseStatusCode: Int? = null,
        var completedAtElapsedMs: Long? = null,
        var completedAtSystemMs: Long? = null,
        var durationMs: Long? = null,
    ) {
        /**
         * A shallow data-class copy; every field is an immutable value, so the copy does not
         * change when the original does.
         */
        fun snapshot(): RequestDebugState = copy()
    }

    /**
     * The body is {"error": message} plus requestId, errorCode and handledSuccessfully when given.
     */
    private fun errorResponse(
        status: Response.Status,
        message: String,
        requestId: Double? = null,
        errorCode: String? = null,
        handledSuccessfully: Boolean? = null,
    ): Response {
        val json = JSONObject()
        json.put("error", message)
        requestId?.let { json.put("requestId", it) }
        errorCode?.let { json.put("errorCode", it) }
        handledSuccessfully?.let { json.put("handledSuccessfully", it) }
        return jsonResponse(status, json)
    }

    private fun applyCorsHeaders(response: Response, session: IHTTPSession): Response {
        // Echoes the caller's Origin, or "*" when there is none, and exposes the two timing
        // headers set by jsonResponse to browser scripts.
        val origin = session.headers["origin"] ?: "*"
        response.addHeader("Access-Control-Allow-Origin", origin)
        response.addHeader("Access-Control-Allow-Credentials", "true")
        response.addHeader(
            "Access-Control-Expose-Headers",
            "$NATIVE_JSON_STRINGIFY_MS_HEADER, $NATIVE_UTF8_ENCODING_MS_HEADER"
        )
        return response
    }

    /**
     * Responses are never gzip-compressed, even when the client accepts it.
     */
    override fun useGzipWhenAccepted(response: Response): Boolean = false

    /**
     * Timing headers are fractional milliseconds: 1,500,000 ns gives "1.5".
     */
    private fun jsonResponse(status: Response.Status, body: JSONObject): Response {
        val stringifyStartedAtNanos = SystemClock.elapsedRealtimeNanos()
        val json = body.toString()
        val stringifyFinishedAtNanos = SystemClock.elapsedRealtimeNanos()

        // Encode to UTF-8 bytes up front and send them as a fixed-length body; the time spent
        // on stringifying and encoding is reported in response headers.
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        val encodingFinishedAtNanos = SystemClock.elapsedRealtimeNanos()

        val response = newFixedLengthResponse(
            status,
            "application/json; charset=utf-8",
            ByteArrayInputStream(jsonBytes),
            jsonBytes.size.toLong()
        )
        response.addHeader("Cache-Control", "no-store")
        response.addHeader(
            NATIVE_JSON_STRINGIFY_MS_HEADER,
            ((stringifyFinishedAtNanos - stringifyStartedAtNanos) / 1_000_000.0).toString()
        )
        response.addHeader(
            NATIVE_UTF8_ENCODING_MS_HEADER,
            ((encodingFinishedAtNanos - stringifyFinishedAtNanos) / 1_000_000.0).toString()
        )
        return response
    }

    /**
     * Reads bounded UTF-8 JSON bodies with a known length directly from the input stream;
     * other bodies go through NanoHTTPD's own body parsing.
     */
    private fun parseJsonBody(session: IHTTPSession): JSONObject {
        // Must run before reading so that both read paths see a charset in content-type.
        enforceUtf8ContentType(session)

        val content = readKnownLengthJsonBody(session)
            ?: readJsonBodyWithNanoHttpd(session)

        // An empty body gives an empty object, which then fails the password check with 401 on
        // every path.
        if (content.isBlank()) {
            return JSONObject()
        }
        return try {
            JSONObject(content)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON payload")
        }
    }

    /**
     * Returns null to fall back to NanoHTTPD for chunked bodies, other MIME types, non-UTF-8 or
     * unknown charsets, a missing Content-Length, or bodies over 4 MiB. A malformed or
     * out-of-range length throws, giving 400.
     */
    private fun readKnownLengthJsonBody(session: IHTTPSession): String? {
        if (session.headers.containsKey("transfer-encoding")) return null

        val contentType = ContentType(session.headers["content-type"])
        val acceptedMimeType =
            contentType.contentType.equals("application/json", ignoreCase = true) ||
                contentType.contentType.equals("text/plain", ignoreCase = true)
        val isUtf8 = try {
            // Charset.forName throws subclasses of IllegalArgumentException for bad or unsupported
            // names; these fall back instead of failing the request.
            Charset.forName(contentType.encoding) == Charsets.UTF_8
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (!acceptedMimeType || !isUtf8) {
            return null
        }

        val contentLengthString = session.headers["content-length"] ?: return null
        val contentLength = contentLengthString.toLongOrNull()
            ?: throw IllegalArgumentException("Invalid Content-Length")
        if (contentLength < 0 || contentLength > Int.MAX_VALUE.toLong()) {
            throw IllegalArgumentException("Invalid Content-Length")
        }
        // Example: Content-Length 5,000,000 exceeds 4,194,304, so the body is read by NanoHTTPD
        // instead.
        if (contentLength > MAX_DIRECT_JSON_BODY_BYTES) return null

        // Starts at most 8 KiB and grows as needed, so a large declared length does not reserve
        // memory up front.
        val output = ByteArrayOutputStream(
            minOf(contentLength, JSON_BODY_INITIAL_CAPACITY_BYTES.toLong()).toInt(),
        )
        val buffer = ByteArray(JSON_BODY_READ_BUFFER_BYTES)
        var remainingBytes = contentLength
        // A read may return fewer bytes than asked for, so the loop repeats until exactly
        // Content-Length bytes arrive and never reads beyond this body on the connection. End of
        // stream before then gives 400.
        while (remainingBytes > 0) {
            val chunkLength = minOf(remainingBytes, buffer.size.toLong()).toInt()
            val bytesRead = session.inputStream.read(buffer, 0, chunkLength)
            if (bytesRead < 0) {
                throw IllegalArgumentException("Request body ended before Content-Length")
            }
            output.write(buffer, 0, bytesRead)
            remainingBytes -= bytesRead
        }

        return output.toString(Charsets.UTF_8.name())
    }

    private fun readJsonBodyWithNanoHttpd(session: IHTTPSession): String {
        val bodyBuffer = HashMap<String, String>()
        // For a non-multipart body NanoHTTPD puts the raw text under "postData"; a missing entry
        // becomes "".
        session.parseBody(bodyBuffer)
        return bodyBuffer["postData"].orEmpty()
    }

    private fun enforceUtf8ContentType(session: IHTTPSession) {
        // Default a missing charset to UTF-8 so non-ASCII characters in SQL statements and
        // bound values are not decoded with the wrong charset.
        val headers = session.headers
        val existingContentType = headers["content-type"]
        val normalizedContentType = when {
            existingContentType.isNullOrBlank() -> "application/json; charset=utf-8"
            // A charset the client declared is kept as it is, even if it is not UTF-8;
            // readKnownLengthJsonBody then falls back to NanoHTTPD.
            existingContentType.contains("charset=", ignoreCase = true) -> existingContentType
            else -> "$existingContentType; charset=utf-8"
        }
        // Identity comparison detects whether a new string was built, so the header map is written
        // only when the value actually changed.
        if (normalizedContentType !== existingContentType) {
            headers?.put("content-type", normalizedContentType)
        }
    }

    private fun requireString(json: JSONObject, key: String): String {
        // Any non-string value is converted to its string form; absent or blank after trimming
        // gives 400 "<key> is required".
        val value = json.optString(key, "").trim()
        if (value.isEmpty()) {
            throw IllegalArgumentException("$key is required")
        }
        return value
    }

    /**
     * Numbers and numeric strings both parse: 42 and "42" give 42.0, while null, "abc" or true
     * give null, which later causes 400 "Missing requestId".
     */
    private fun extractRequestId(json: JSONObject): Double? {
        if (!json.has("requestId")) return null
        return when (val value = json.get("requestId")) {
            JSONObject.NULL -> null
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> value.toString().toDoubleOrNull()
        }
    }

    private fun isDuplicateRequest(database: String, requestId: Double): Boolean {
        // Exact Double equality with the one stored ID; a different database key never matches.
        return lastRequestIdExecutedByDb[database] == requestId
    }

    private fun isAuthorized(provided: String?): Boolean {
        // A null or blank server password authorizes no one, whatever the client sends.
        val expected = password?.takeIf { it.isNotBlank() } ?: return false
        val actual = provided?.takeIf { it.isNotBlank() } ?: return false
        return expected == actual
    }

    private fun requirePositiveLong(payload: JSONObject, key: String): Long {
        val value = payload.opt(key)
        if (value !is Number) {
            throw IllegalArgumentException("$key is required")
        }

        val asDouble = value.toDouble()
        val asLong = value.toLong()
        // 2.0 passes; 2.5 fails because toLong gives 2 and 2.0 differs from 2.5; NaN and
        // infinities fail isFinite.
        if (!asDouble.isFinite() || asDouble <= 0.0 || asDouble != asLong.toDouble()) {
            throw IllegalArgumentException("$key must be a positive integer")
        }

        return asLong
    }

    /**
     * A random UUID string, new on every fresh start.
     */
    private fun generatePassword(): String = UUID.randomUUID().toString()

    private fun String.safePreview(maxLength: Int = 200): String {
        // Example: a 250-character statement becomes its first 200 characters plus "...", 203 in
        // total.
        return if (length <= maxLength) this else substring(0, maxLength) + "..."
    }

    private fun Any?.toJSONArray(): JSONArray? {
        if (this == null || this == JSONObject.NULL) return null
        return if (this is JSONArray) {
            this
        } else {
            JSONArray(this.toString())
        }
    }

    private data class PreparedPostRequest(
        val payload: JSONObject,
        val providedPassword: String?,
        val requestId: Double?,
        val parseBodyAndExtractMs: Long,
        val requestReceivedAtSystemMs: Long,
    )

    companion object {
        /**
         * Reported to callers in ServerInfo and in the debug-state "server" object.
         */
        private const val PROTOCOL_VERSION = 3

        // Larger bodies are left to NanoHTTPD's own body parsing.
        private const val MAX_DIRECT_JSON_BODY_BYTES = 4L * 1024L * 1024L
        private const val JSON_BODY_INITIAL_CAPACITY_BYTES = 8 * 1024
        private const val JSON_BODY_READ_BUFFER_BYTES = 8 * 1024
        private const val PASSWORD_FIELD = "password"
        private const val REQUEST_ID_FIELD = "requestId"
        private const val REQUEST_ALREADY_HANDLED_ERROR_CODE = "REQUEST_ALREADY_HANDLED"
        private const val REQUEST_ALREADY_HANDLED_ERROR_MESSAGE = "Request already handled"
        private const val NATIVE_JSON_STRINGIFY_MS_HEADER = "X-ZendaVex-Native-Json-Stringify-Ms"
        private const val NATIVE_UTF8_ENCODING_MS_HEADER = "X-ZendaVex-Native-Utf8-Encoding-Ms"
        /**
         * Limit for finishedRequestLifecycles; older finished entries are evicted in insertion
         * order.
         */
        private const val FINISHED_LIFECYCLES_TO_KEEP = 10_000
        private const val DEBUG_STATE_PATH = "/get_debug_state"
        private const val REQUEST_STATUS_PATH = "/request_status"
        private const val QUERY_PATH = "/query"
        private const val QUERY_BATCH_PATH = "/query_batch"
        private const val ENABLE_DEBUG_LOGS = false
    }
}
