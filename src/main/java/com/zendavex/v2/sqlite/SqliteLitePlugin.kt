/*
 * Exposes SQLCipher-backed SQLite databases, keyed by name, to a Capacitor web layer and to the
 * SqliteHttpHandler path. Each @PluginMethod checks its call arguments, calls a matching handle*
 * method, and resolves or rejects the call. Each handle* method runs its work on a per-database
 * single-thread executor while holding a per-database ReentrantLock, so work for one database runs
 * one task at a time. Connections, executors, locks, client registries and committed batch
 * sequences live in companion-object maps shared by every plugin instance in the process. Clients
 * register through createConnection, and query and queryBatch then check that the calling client
 * is still current and that only the owner of an open transaction ends it.
 */
package com.zendavex.v2.sqlite

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Environment
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import net.zetetic.database.sqlcipher.SQLiteCursor
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

@CapacitorPlugin(name = "SqliteLite")
class SqliteLitePlugin : Plugin(), SqliteHttpHandler {
    companion object {
        private const val TAG = "SqliteLite"
        // Set to true to enable verbose per-statement debug logging in this plugin.
        // Disabled by default so release builds don't emit these logs unconditionally.
        private const val ENABLE_DEBUG_LOGS = false
        /**
         * Takes a lambda so the message string is never built while ENABLE_DEBUG_LOGS is false;
         * being inline, it allocates no lambda object either.
         */
        private inline fun d(message: () -> String) {
            if (ENABLE_DEBUG_LOGS) Log.d(TAG, message())
        }
        // Load SQLCipher native library and initialize it
        init {
            // Runs on first use of the companion, so the native library is loaded before any
            // SQLiteDatabase call. The cursor window size is set process-wide.
            // CURSOR_WINDOW_SIZE_BYTES is a const val and is inlined here, so declaring it further
            // down does not leave it zero at this point.
            System.loadLibrary("sqlcipher")
            SQLiteCursor.setCursorWindowSize(CURSOR_WINDOW_SIZE_BYTES)
        }

        /**
         * One connection per database name, not per file path; ensureOpen replaces an entry once
         * that connection is closed.
         */
        private val connections = ConcurrentHashMap<String, SQLiteDatabase>()
        /**
         * One single-thread executor per database name, created lazily by getExecutor, so tasks
         * for a database run in the order they were submitted.
         */
        private val executors = ConcurrentHashMap<String, ExecutorService>()

        // Single registry of per-database locks to serialize all work for a database
        private val dbLocks = ConcurrentHashMap<String, ReentrantLock>()
        /**
         * Kotlin's ConcurrentMap.getOrPut inserts with putIfAbsent, so concurrent callers for one
         * name all get the same lock, even if an extra ReentrantLock is sometimes constructed and
         * thrown away.
         */
        private fun lockFor(database: String): ReentrantLock = dbLocks.getOrPut(database) { ReentrantLock() }
        /**
         * Raw flag value OR-ed into the open flags in ensureOpen.
         */
        private const val FLAG_NO_LOCALIZED_COLLATORS = 16 // SQLiteDatabase.NO_LOCALIZED_COLLATORS

        /**
         * Maps database name to (batch channel ID to last committed batchSequence).
         * handleQueryBatch answers a sequence at or below the stored value with alreadyHandled and
         * executes nothing. The map lives only in memory, so it starts empty again in a new
         * process.
         */
        private val lastCommittedBatchSequenceByDatabaseAndChannel =
            ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
        /**
         * Client registry per database name. Every access in this class happens inside
         * per-database executor work under the database lock, and that is what keeps the plain
         * collections inside SqlClients consistent.
         */
        private val clientsByDatabase = ConcurrentHashMap<String, SqlClients>()

        /**
         * current maps a client type ("main" or "worker") to its registered ID. retired holds
         * replaced IDs, which handleCreateConnection refuses to re-register. transactionOwner is
         * the client ID that issued BEGIN; it is null when BEGIN came without a client ID or when
         * no transaction is tracked.
         */
        private class SqlClients {
            val current = mutableMapOf<String, String>()
            val retired = mutableSetOf<String>()
            var transactionOwner: String? = null
        }

        // 64MB CursorWindow for fills
        private const val CURSOR_WINDOW_SIZE_BYTES = 64 * 1024 * 1024

        // Relaunches the app's launcher activity in a fresh task and exits the current process
        @JvmStatic
        fun triggerRebirth(context: Context) {
            // error() throws IllegalStateException when the package has no launcher activity or
            // the intent has no component.
            val packageManager = context.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("No launch intent for package " + context.packageName)
            val component = launchIntent.component
                ?: error("Launch intent missing component for package " + context.packageName)
            // makeRestartActivityTask builds an intent that starts the launcher activity as the
            // root of a new, cleared task.
            val restartIntent = Intent.makeRestartActivityTask(component)
            restartIntent.setPackage(context.packageName)
            context.startActivity(restartIntent)
            // Ends the process, so every companion map (connections, clients, batch sequences)
            // starts empty in the relaunched process.
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Volatile so that stopHttpServer and emitBulkLoginDownloadProgress read the latest reference
     * without locking; creation itself is synchronized in ensureHttpServerInfo.
     */
    @Volatile
    private var httpServer: SqliteHttpServer? = null

    /**
     * Built on first use by handleReplaceAndLoadDBFromURL and reused afterwards; its poll interval
     * comes from DOWNLOAD_POLL_INTERVAL_MS.
     */
    private val bulkDownloader by lazy(LazyThreadSafetyMode.NONE) {
        SqliteBulkDownloader(
            context = context,
            enableDebugLogs = ENABLE_DEBUG_LOGS,
            logTag = TAG,
            downloadPollIntervalMs = DOWNLOAD_POLL_INTERVAL_MS
        )
    }

    /**
     * The name gets the suffix "SQLite.db" in the app's database directory. For example, "main"
     * becomes ".../databases/mainSQLite.db". handleGetDatabaseList filters on the same suffix.
     */
    private fun dbFileFor(context: Context, dbName: String): File =
        File(context.getDatabasePath(dbName + "SQLite.db").absolutePath)

    private fun ensureDirExists(file: File) {
        val dir = file.parentFile
        if (dir != null && !dir.exists()) dir.mkdirs()
    }

    /**
     * fd.sync() forces the copied bytes to storage before the streams close. replaceDatabaseFile
     * uses this as its fallback when File.renameTo fails, for example when the temp file sits on a
     * different filesystem.
     */
    private fun copyFileWithSync(source: File, destination: File) {
        ensureDirExists(destination)
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
                output.fd.sync()
            }
        }
    }

    // Open (or reopen) DB with WAL and tuned pragmas
    private fun ensureOpen(database: String): SQLiteDatabase {
        // Callers reach this only from executor work that holds the database lock, so two threads
        // never open the same name at once.
        val existing = connections[database]
        // If the connection exists and is actually open, reuse it (avoid resetting
        // ephemeral pragmas such as TRUNCATE checkpoints on every query). Only
        // reopen when no connection exists or it is closed.
        if (existing != null && existing.isOpen) return existing

        val context = getContext()
        val file = dbFileFor(context, database)
        ensureDirExists(file)
        d { "ensureOpen(database=$database) file=${file.absolutePath} exists=${file.exists()}" }
        val db = SQLiteDatabase.openDatabase(
            file.absolutePath,
            null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or FLAG_NO_LOCALIZED_COLLATORS
        )
        // Pragmas tuned for mobile while keeping durability at WAL level
        db.rawExecSQL("PRAGMA journal_mode = WAL")
        // busy_timeout is in milliseconds, so SQLite retries a locked database for up to 5 seconds
        // before failing with SQLITE_BUSY.
        db.rawExecSQL("PRAGMA busy_timeout = 5000") // 5s wait for temporary locks
        // In WAL mode, NORMAL skips the fsync on each commit. The file stays consistent, but the
        // latest commits may be lost on power failure.
        db.rawExecSQL("PRAGMA synchronous = NORMAL")
        // A negative cache_size is in KiB, so -64000 means 64,000 KiB of page cache for this
        // connection.
        db.rawExecSQL("PRAGMA cache_size = -64000") // ~64MB

        // Truncate checkpoint at open to minimize WAL size
        val t0 = System.currentTimeMillis()
        // TRUNCATE copies the whole WAL back into the main file and resets the WAL to zero bytes.
        // Reused connections return early above, so this runs only on a fresh open.
        db.rawExecSQL("PRAGMA wal_checkpoint(TRUNCATE)")
        val t1 = System.currentTimeMillis()
        d { "PRAGMA wal_checkpoint(TRUNCATE) took ${t1 - t0}ms" }

        connections[database] = db
        return db
    }

    private fun getExecutor(database: String): ExecutorService =
        executors.getOrPut(database) { Executors.newSingleThreadExecutor() }

    @Throws(IOException::class)
    private fun ensureHttpServerInfo(): SqliteHttpServer.ServerInfo {
        // Synchronized on the plugin instance so concurrent callers construct at most one
        // SqliteHttpServer. ensureStarted runs outside the lock.
        val server = synchronized(this) {
            httpServer ?: SqliteHttpServer(this).also { httpServer = it }
        }
        return server.ensureStarted()
    }

    /**
     * Clearing the field makes the next ensureHttpServerInfo call build a new server instance.
     */
    private fun stopHttpServer() {
        httpServer?.stopServer()
        httpServer = null
    }

    override fun handleCreateConnection(
        database: String,
        clientId: String?,
        clientType: String?
    ): JSObject {
        // Either both values are absent, or the ID is non-blank and at most 128 characters and the
        // type is "worker" or "main". A lone clientId with a null clientType fails, because null
        // is not in the list.
        if (clientId != null || clientType != null) require(
            !clientId.isNullOrBlank() &&
                clientId.length <= 128 &&
                clientType in listOf("worker", "main")
        ) { "SQL client ID and type are required together" }
        // Registration runs under the database lock, so it cannot interleave with a query that is
        // checking or ending a transaction.
        return onDatabaseExecutor(database) {
            val db = ensureOpen(database)
            if (clientId != null && clientType != null) {
                val clients = clientsByDatabase.getOrPut(database) { SqlClients() }
                // A retired ID can never register again, even under the other client type.
                if (clientId in clients.retired) error("SQL client has been replaced")
                val previous = clients.current[clientType]
                // Worked example: current {main:M1, worker:W1}, owner W1. Registering W2 as worker
                // rolls back W1's transaction, retires W1 and gives {main:M1, worker:W2}.
                // Registering M2 as main then always rolls back (any "no transaction is active"
                // error is swallowed), retires M1 and W2, and leaves only {main:M2}. Registering
                // the same ID again changes nothing.
                if (previous != clientId) {
                    if (clientType == "main" || (previous != null && clients.transactionOwner == previous)) {
                        rollbackTransaction(db)
                        clients.transactionOwner = null
                    }
                    if (clientType == "main") {
                        clients.retired.addAll(clients.current.values)
                        clients.current.clear()
                    } else if (previous != null) clients.retired.add(previous)
                    clients.current[clientType] = clientId
                }
            }
            JSObject().apply {
                put("result", true)
            }
        }
    }

    /**
     * Blocks the caller until the task finishes. Unwrapping ExecutionException lets callers see
     * the original exception, such as the IllegalStateException from error(), and its message
     * reaches call.reject.
     */
    private fun <T> onDatabaseExecutor(database: String, action: () -> T): T {
        return try {
            getExecutor(database).submit(Callable {
                val lock = lockFor(database)
                lock.lock()
                try {
                    action()
                } finally {
                    lock.unlock()
                }
            }).get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /**
     * endTransaction without setTransactionSuccessful rolls back, and the loop unwinds every
     * nested level. The raw ROLLBACK then ends any transaction still open at the SQL level.
     * SQLite's "no transaction is active" error, the usual result when nothing is left, is ignored
     * (case-insensitively); any other error propagates.
     */
    private fun rollbackTransaction(db: SQLiteDatabase) {
        try {
            while (db.inTransaction()) db.endTransaction()
        } finally {
            try {
                db.rawExecSQL("ROLLBACK")
            } catch (error: Throwable) {
                if (!(error.message ?: "").contains("no transaction is active", true)) throw error
            }
        }
    }

    /**
     * Calls without a client ID are not checked. A given ID must be one of the current values for
     * this database, so retired or never-registered IDs fail, and so does any ID before the first
     * createConnection for the database.
     */
    private fun requireCurrentClient(database: String, clientId: String?) {
        if (clientId == null) return
        val clients = clientsByDatabase[database]
        if (clients?.current?.containsValue(clientId) != true) {
            error("SQL client has been replaced or was not registered")
        }
    }

    override fun handleOpen(database: String): JSObject {
        return onDatabaseExecutor(database) {
            ensureOpen(database)
            JSObject().apply {
                put("result", true)
            }
        }
    }

    override fun handleCloseConnection(database: String): JSObject {
        return onDatabaseExecutor(database) {
            // An open connection has its transaction rolled back before it closes; a missing or
            // already closed one is simply dropped from the map.
            connections.remove(database)?.takeIf { it.isOpen }?.let { rollbackTransaction(it); it.close() }
            // Client registrations stay in place; only the transaction owner is cleared, because
            // no transaction survives the close.
            clientsByDatabase[database]?.transactionOwner = null
            JSObject().apply {
                put("result", true)
            }
        }
    }

    override fun handleDeleteDatabase(database: String): JSObject {
        return onDatabaseExecutor(database) {
            val context = getContext()
            val file = dbFileFor(context, database)

            // The connection is removed before the files are deleted, so the next ensureOpen
            // creates a new, empty database.
            connections.remove(database)?.takeIf { it.isOpen }?.close()
            // The result reflects only the main file; whether the -wal and -shm files were deleted
            // does not affect it.
            val result = if (file.exists()) file.delete() else true

            // Delete any residual WAL/SHM files as well
            val wal = File(file.parentFile, file.name + "-wal")
            if (wal.exists()) wal.delete()
            val shm = File(file.parentFile, file.name + "-shm")
            if (shm.exists()) shm.delete()
            clientsByDatabase[database]?.transactionOwner = null

            JSObject().apply {
                put("result", result)
            }
        }
    }

    override fun handleQuery(
        database: String,
        statement: String,
        values: JSONArray?,
        clientId: String?
    ): JSObject {
        // Uses execute plus a latch instead of onDatabaseExecutor so it can time the wait for the
        // lock and hand the original Throwable back. The latch's countDown and await also make ok
        // and err, written on the executor thread, visible here.
        val done = CountDownLatch(1)
        var ok: JSObject? = null
        var err: Throwable? = null

        // Look up the per-database lock and record the queueing time on the caller
        // thread; the executor acquires the lock and reports how long it waited.
        // The lock is released inside the executor when finished.
        val db = database
        val lock = lockFor(db)
        // Wall-clock time taken on the caller thread, so nativeWaitingForLockMs covers both time
        // queued on the executor and time blocked on the lock.
        val queuedAt = System.currentTimeMillis()

        getExecutor(db).execute {
            try {
                lock.lock()
                val lockAcquiredAt = System.currentTimeMillis()
                val nativeWaitingForLockMs = lockAcquiredAt - queuedAt

                // The client check comes before the connection is opened, so a replaced client
                // fails without touching the file.
                requireCurrentClient(db, clientId)
                val connection = ensureOpen(db)
                val sql = statement.trim()
                // Statements are routed only by their leading text. For example, "  SELECT 1" is
                // trimmed and lowercased to "select 1" and takes the read branch.
                val lower = sql.lowercase(Locale.ROOT)
                val clients = clientsByDatabase.getOrPut(db) { SqlClients() }

                val startTime = System.currentTimeMillis()
                val isTransactionEnd = lower.startsWith("commit") || lower.startsWith("end")
                // Only the client that began a transaction may end it. Example: the owner is W1
                // and M1 sends COMMIT, so the call fails and the transaction stays open. A call
                // without a client ID passes only while the owner is also null. When no
                // transaction is open, the check is skipped.
                if (connection.inTransaction() && (isTransactionEnd || lower.startsWith("rollback")) && clients.transactionOwner != clientId) {
                    error("Cannot end another SQL client's transaction")
                }
                var nativeCursorFillMs: Double? = null
                var nativeCursorToJsonMs: Double? = null
                val result = when {
                    // Any text after BEGIN (such as EXCLUSIVE) is ignored;
                    // beginTransactionNonExclusive starts an immediate transaction, and the
                    // caller's client ID, which may be null, becomes the owner.
                    lower.startsWith("begin") -> {
                        if (connection.inTransaction()) error("Cannot start a transaction inside an existing transaction")
                        connection.beginTransactionNonExclusive()
                        clients.transactionOwner = clientId
                        JSObject().apply {
                            put("values", JSArray())
                        }
                    }
                    // COMMIT or END with no open transaction succeeds as a no-op. If committing
                    // fails, the transaction is rolled back and the owner cleared. The original
                    // error is rethrown with any cleanup error attached as suppressed, in which
                    // case the owner is left unchanged.
                    isTransactionEnd -> {
                        if (connection.inTransaction()) {
                            try {
                                connection.setTransactionSuccessful()
                                connection.endTransaction()
                            } catch (error: Throwable) {
                                try {
                                    rollbackTransaction(connection)
                                    clients.transactionOwner = null
                                } catch (cleanupError: Throwable) {
                                    error.addSuppressed(cleanupError)
                                }
                                throw error
                            }
                            clients.transactionOwner = null
                        }
                        JSObject().apply {
                            put("values", JSArray())
                        }
                    }
                    // A rollback with no open transaction also succeeds, because
                    // rollbackTransaction ignores SQLite's "no transaction is active" error.
                    lower.startsWith("rollback") -> {
                        rollbackTransaction(connection)
                        clients.transactionOwner = null
                        JSObject().apply {
                            put("values", JSArray())
                        }
                    }
                    // Only these four prefixes return rows; every other statement goes through
                    // execSQL and returns an empty values array.
                    lower.startsWith("select") || lower.startsWith("pragma") || lower.startsWith("with") || lower.startsWith(
                        "explain"
                    ) -> {
                        val args = bindArgsFrom(values)
                        // Use count fill strategy to ensure full rows across variable-width
                        val rawCursor = if (args.isEmpty()) {
                            connection.rawQuery(sql)
                        } else {
                            connection.rawQuery(sql, *args)
                        }
                        rawCursor.use { cursor ->
                            val arr = JSArray()
                            // Eagerly load all rows by calling cursor.count (which forces a full fill)
                            val countStart = SystemClock.elapsedRealtimeNanos()
                            // Reading count makes the cursor fill its window with every row (up to
                            // the 64 MB window set in the companion), so this span is reported as
                            // the fill time.
                            val rowCount = cursor.count
                            val countEnd = SystemClock.elapsedRealtimeNanos()
                            // Nanoseconds become fractional milliseconds; for example, 2,500,000
                            // ns gives 2.5.
                            nativeCursorFillMs = (countEnd - countStart).toDouble() / 1_000_000.0
                            val jsStart = SystemClock.elapsedRealtimeNanos()
                            // Reading count does not move the cursor, so moveToNext starts from
                            // before the first row.
                            while (cursor.moveToNext()) {
                                arr.put(cursorRowToJS(cursor))
                            }
                            val jsEnd = SystemClock.elapsedRealtimeNanos()
                            nativeCursorToJsonMs = (jsEnd - jsStart).toDouble() / 1_000_000.0
                            d { "Fetched $rowCount rows" }
                            JSObject().apply { put("values", arr) }
                        }
                    }
                    else -> {
                        // Execute non-select statements using SQLiteDatabase APIs
                        val args = bindArgsFrom(values)
                        if (args.isEmpty()) {
                            connection.execSQL(sql)
                        } else {
                            connection.execSQL(sql, args)
                        }
                        JSObject().apply {
                            put("values", JSArray())
                        }
                    }
                }
                // Set before the timing fields are added; it is the same object, so those puts
                // still show up in the returned result.
                ok = result
                val endTime = System.currentTimeMillis()
                // Wait and execution times here are whole milliseconds from the wall clock. The
                // fill and JSON times appear only for read statements.
                result.put("nativeWaitingForLockMs", nativeWaitingForLockMs)
                result.put("nativeSqlExecutionTimeMs", endTime - startTime)
                nativeCursorFillMs?.let { result.put("nativeCursorFillTimeMs", it) }
                nativeCursorToJsonMs?.let { result.put("nativeCursorToJsonTimeMs", it) }
            } catch (t: Throwable) {
                err = t
            } finally {
                // Unlocks only if lock() succeeded, so a failure before acquisition does not cause
                // an IllegalMonitorStateException.
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
                done.countDown()
            }
        }

        // Waits with no timeout until the task has run.
        done.await()
        val error = err
        if (error != null) throw error
        // When err is null, the task reached the assignment of ok, so the value is non-null.
        return ok!!
    }

    override fun handleQueryBatch(
        database: String,
        queries: JSONArray,
        requestId: Double,
        batchChannelId: String,
        batchSequence: Long,
        clientId: String?
    ): JSObject {
        val done = CountDownLatch(1)
        var ok: JSObject? = null
        var err: Throwable? = null

        val db = database
        val lock = lockFor(db)
        // Uses the monotonic elapsedRealtimeNanos clock, unlike handleQuery, and reports
        // fractional milliseconds.
        val queuedAt = SystemClock.elapsedRealtimeNanos()

        getExecutor(db).execute {
            try {
                lock.lock()
                val lockAcquiredAt = SystemClock.elapsedRealtimeNanos()

                requireCurrentClient(db, clientId)
                val nativeWaitingForLockMs =
                    (lockAcquiredAt - queuedAt).toDouble() / 1_000_000.0
                val lastCommittedBatchSequenceByChannel =
                    lastCommittedBatchSequenceByDatabaseAndChannel.getOrPut(db) { ConcurrentHashMap() }
                // Runs before the sequence check, so a malformed batch is rejected even when its
                // sequence was already committed.
                validateAtomicWriteBatch(queries)
                // Example: channel "c" last committed 5. Sequence 5 or 3 comes back with
                // alreadyHandled true and nothing executes. Sequence 6, or 9 since gaps are
                // allowed, executes and is then stored. A channel not yet seen reads as 0, and
                // queryBatch only accepts sequences above 0.
                val committedSequence = lastCommittedBatchSequenceByChannel[batchChannelId] ?: 0L
                if (committedSequence >= batchSequence) {
                    ok = JSObject().apply {
                        put("requestId", requestId)
                        put("statementCount", queries.length())
                        put("alreadyHandled", true)
                        put("batchChannelId", batchChannelId)
                        put("batchSequence", batchSequence)
                        put("nativeWaitingForLockMs", nativeWaitingForLockMs)
                        put("nativeSqlExecutionTimeMs", 0.0)
                    }
                    // Returns only from the lambda; the finally block still unlocks and releases
                    // the caller.
                    return@execute
                }

                val connection = ensureOpen(db)
                // Fails while any transaction is open on the connection, including one started
                // through a BEGIN in handleQuery.
                if (connection.inTransaction()) {
                    error("Cannot start an atomic batch inside a transaction")
                }
                val sqlStart = SystemClock.elapsedRealtimeNanos()
                // The batch opens its own transaction, and the loop executes only the entries
                // between the first and the last. For example, four entries run indices 1 and 2,
                // while the BEGIN and COMMIT texts are never executed.
                connection.beginTransactionNonExclusive()
                var failure: Throwable? = null
                try {
                    for (index in 1 until queries.length() - 1) {
                        val query = queries.getJSONObject(index)
                        val sql = query.getString("statement").trim()
                        val args = bindArgsFrom(query.optJSONArray("values"))
                        if (args.isEmpty()) {
                            connection.execSQL(sql)
                        } else {
                            connection.execSQL(sql, args)
                        }
                    }
                    // Reached only if every statement succeeded; otherwise endTransaction below
                    // rolls back.
                    connection.setTransactionSuccessful()
                } catch (error: Throwable) {
                    failure = error
                }
                // endTransaction commits or rolls back. If it throws, a raw ROLLBACK is tried. The
                // error from endTransaction is attached to an earlier statement failure, or thrown
                // itself when there was none.
                try {
                    if (connection.inTransaction()) connection.endTransaction()
                } catch (error: Throwable) {
                    try {
                        connection.rawExecSQL("ROLLBACK")
                    } catch (rollbackError: Throwable) {
                        error.addSuppressed(rollbackError)
                    }
                    failure?.addSuppressed(error) ?: throw error
                }
                failure?.let { throw it }
                val sqlExecutionTimeMs =
                    (SystemClock.elapsedRealtimeNanos() - sqlStart).toDouble() / 1_000_000.0
                // Recorded only after a successful commit, so a failed batch can be retried with
                // the same sequence.
                lastCommittedBatchSequenceByChannel[batchChannelId] = batchSequence

                ok = JSObject().apply {
                    put("requestId", requestId)
                    put("statementCount", queries.length())
                    put("alreadyHandled", false)
                    put("batchChannelId", batchChannelId)
                    put("batchSequence", batchSequence)
                    put("nativeWaitingForLockMs", nativeWaitingForLockMs)
                    put("nativeSqlExecutionTimeMs", sqlExecutionTimeMs)
                }
            } catch (t: Throwable) {
                err = t
            } finally {
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
                done.countDown()
            }
        }

        done.await()
        err?.let { throw it }
        return ok!!
    }

    private fun validateAtomicWriteBatch(queries: JSONArray) {
        // Needs at least three entries: BEGIN, one or more writes, and COMMIT. getJSONObject and
        // getString throw JSONException for a missing object or statement field.
        require(queries.length() >= 3) {
            "Atomic batch must contain BEGIN, writes, and COMMIT"
        }
        val first = queries
            .getJSONObject(0)
            .getString("statement")
            .trim()
            .lowercase(Locale.ROOT)
        val last = queries
            .getJSONObject(queries.length() - 1)
            .getString("statement")
            .trim()
            .lowercase(Locale.ROOT)
        // The last entry must start with "commit"; "end" is accepted by handleQuery but not here.
        require(first.startsWith("begin") && last.startsWith("commit")) {
            "Atomic batch must start with BEGIN and end with COMMIT"
        }
        for (index in 1 until queries.length() - 1) {
            // The keyword is the run of leading letters, so "INSERT INTO t ..." yields "insert". A
            // statement starting with "WITH" or any other word is rejected.
            val keyword = queries
                .getJSONObject(index)
                .getString("statement")
                .trim()
                .lowercase(Locale.ROOT)
                .takeWhile { it in 'a'..'z' }
            require(keyword in listOf("insert", "update", "delete", "replace")) {
                "Atomic batch contains an ineligible statement"
            }
        }
    }

    override fun handleGetDatabaseList(): JSObject {
        val context = getContext()
        // databaseList returns full file names, so callers get entries like "mainSQLite.db" rather
        // than the name passed to the other methods. This call does not go through an executor or
        // lock.
        val names = context.databaseList() ?: emptyArray<String>()
        val jsonArray = JSArray()
        names
            .filter { it.endsWith("SQLite.db") }
            .forEach { jsonArray.put(it) }
        return JSObject().apply {
            put("values", jsonArray)
        }
    }

    override fun handleReplaceAndLoadDBFromURL(database: String, url: String): JSObject {
        val context = getContext()
        val file = dbFileFor(context, database)
        // getExternalFilesDir returns null when external storage is unavailable, and the cache
        // directory is used then. The temp file name depends only on the database name.
        val tmpDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val tmpFile = File(tmpDir, "$database.sqlite.download")

        // The download, the file swap and the test open all run on the database executor under the
        // lock, so every other call for this database queues until they finish.
        return onDatabaseExecutor(database) {
            // Closed without a rollback; closing the connection ends any open transaction and the
            // file is about to be replaced.
            connections.remove(database)?.takeIf { it.isOpen }?.close()
            replaceDatabaseFile(
                bulkDownloader.ensureDownloadedDatabaseReady(database, url, tmpFile) { downloadedBytes, totalBytes ->
                    emitBulkLoginDownloadProgress(downloadedBytes, totalBytes)
                },
                file
            )

            ensureOpen(database)
            connections.remove(database)?.takeIf { it.isOpen }?.close()
            clientsByDatabase[database]?.transactionOwner = null
            JSObject().apply {
                put("result", true)
            }
        }
    }

    private fun emitBulkLoginDownloadProgress(downloadedBytes: Long, totalBytes: Long?) {
        // Progress goes to the HTTP server, when one exists, and to Capacitor listeners;
        // totalBytes is omitted from the event when it is unknown.
        httpServer?.updateBulkDownloadProgress(downloadedBytes, totalBytes)
        val event = JSObject().apply {
            put("downloadedBytes", downloadedBytes)
            if (totalBytes != null) {
                put("totalBytes", totalBytes)
            }
        }
        notifyListeners("bulkLoginDownloadProgress", event)
    }

    private fun replaceDatabaseFile(tmp: File, dest: File) {
        val destWal = File(dest.parentFile, dest.name + "-wal")
        val destShm = File(dest.parentFile, dest.name + "-shm")
        // The old -wal and -shm files are removed first so SQLite never applies the previous
        // database's log to the new file.
        if (destWal.exists()) destWal.delete()
        if (destShm.exists()) destShm.delete()
        if (dest.exists()) dest.delete()
        // If the rename succeeds, the temp file no longer exists. Otherwise it is copied with an
        // fsync and then deleted.
        val moved = tmp.renameTo(dest)
        if (!moved) {
            copyFileWithSync(tmp, dest)
            if (tmp.exists()) tmp.delete()
        }
    }

    private fun buildFailureResult(error: Throwable): JSObject {
        // Falls back to the exception class name when there is no usable message, so the error
        // field is never blank.
        val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        return JSObject().apply {
            put("result", false)
            put("error", message)
        }
    }

    // ---- Helpers ----
    private fun bindArgsFrom(values: JSONArray?): Array<Any?> {
        // Conversion example: [true, 3, "x", [1, 255], null] becomes [1L, 3L, "x", bytes {1, -1},
        // null]. JSONObject.NULL also becomes null. Other types, such as a nested JSONObject, are
        // bound as their toString text.
        if (values == null) return emptyArray()
        val out = arrayOfNulls<Any>(values.length())
        for (i in 0 until values.length()) {
            val v = values.opt(i)
            out[i] = if (v == null || v == JSONObject.NULL) {
                null
            } else {
                when (v) {
                    is Boolean -> if (v) 1L else 0L
                    is Int -> v.toLong()
                    is Long -> v
                    is Float -> v.toDouble()
                    is Double -> v
                    is String -> v
                    is JSONArray -> jsonArrayToByteArray(v)
                    else -> v.toString()
                }
            }
        }
        return out
    }

    private fun jsonArrayToByteArray(array: JSONArray): ByteArray {
        val bytes = ByteArray(array.length())
        for (i in 0 until array.length()) {
            // optInt gives 0 for a non-numeric entry, and toByte keeps the low 8 bits, so 255
            // becomes -1 and 256 becomes 0.
            bytes[i] = array.optInt(i).toByte()
        }
        return bytes
    }

    /**
     * Each column is converted according to its stored type. Integers are always Long, and blobs
     * come back as Base64 text with no line breaks, not as the number arrays bindArgsFrom accepts.
     * When two columns share a name, the later value replaces the earlier one.
     */
    private fun cursorRowToJS(cursor: Cursor): JSObject {
        val obj = JSObject()
        val columnCount = cursor.columnCount
        for (i in 0 until columnCount) {
            val columnName = cursor.getColumnName(i)
            when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> obj.put(columnName, JSONObject.NULL)
                Cursor.FIELD_TYPE_INTEGER -> obj.put(columnName, cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> obj.put(columnName, cursor.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> obj.put(columnName, cursor.getString(i))
                Cursor.FIELD_TYPE_BLOB -> obj.put(
                    columnName,
                    Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP)
                )
                else -> obj.put(columnName, cursor.getString(i))
            }
        }
        return obj
    }

    @PluginMethod
    fun createConnection(call: PluginCall) {
        // Every @PluginMethod below follows the same pattern: reject missing arguments, call the
        // matching handle* method, resolve with its JSObject, and log and reject on any Exception.
        val database = call.getString("database")
        if (database.isNullOrBlank()) {
            call.reject("Database name is required")
            return
        }
        try {
            val result = handleCreateConnection(
                database,
                call.getString("clientId"),
                call.getString("clientType")
            )
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "createConnection failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun open(call: PluginCall) {
        val database = call.getString("database")
        if (database.isNullOrBlank()) {
            call.reject("Database name is required")
            return
        }
        try {
            val result = handleOpen(database)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "open failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun closeConnection(call: PluginCall) {
        val database = call.getString("database")
        if (database.isNullOrBlank()) {
            call.reject("Database name is required")
            return
        }
        try {
            val result = handleCloseConnection(database)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "closeConnection failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun deleteDatabase(call: PluginCall) {
        val database = call.getString("database")
        if (database.isNullOrBlank()) {
            call.reject("Database name is required")
            return
        }
        try {
            val result = handleDeleteDatabase(database)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "deleteDatabase failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun query(call: PluginCall) {
        val database = call.getString("database")
        val statement = call.getString("statement")
        if (database.isNullOrBlank() || statement.isNullOrBlank()) {
            call.reject("Database and statement are required")
            return
        }
        // null when the call has no values array; bindArgsFrom then binds no arguments.
        val values = call.getArray("values")
        try {
            val result = handleQuery(database, statement, values, call.getString("clientId"))
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "query failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun queryBatch(call: PluginCall) {
        val database = call.getString("database")
        val queries = call.getArray("queries")
        // requestId is only echoed back in the result, so any number is accepted.
        val requestId = call.getDouble("requestId")
        val batchChannelId = call.getString("batchChannelId")
        // JS numbers arrive as Double, so the sequence must be finite, above 0 and integral before
        // toLong is used. 3.0 passes, while 3.5, 0, -2 and NaN are rejected.
        val batchSequence = call.getDouble("batchSequence")
        if (
            database.isNullOrBlank() ||
            queries == null ||
            requestId == null ||
            batchChannelId.isNullOrBlank() ||
            batchChannelId.length > 128 ||
            batchSequence == null ||
            !abs(batchSequence).isFinite() ||
            batchSequence <= 0 ||
            batchSequence != batchSequence.toLong().toDouble()
        ) {
            call.reject(
                "Database, queries, requestId, batch channel, and sequence are required"
            )
            return
        }
        try {
            val result = handleQueryBatch(
                database,
                queries,
                requestId,
                batchChannelId,
                batchSequence.toLong(),
                call.getString("clientId")
            )
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "queryBatch failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun getDatabaseList(call: PluginCall) {
        try {
            val result = handleGetDatabaseList()
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "getDatabaseList failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun replaceAndLoadDBFromURL(call: PluginCall) {
        val database = call.getString("database")
        val url = call.getString("url")
        if (database.isNullOrBlank() || url.isNullOrBlank()) {
            call.reject("Database and url are required")
            return
        }
        try {
            val result = handleReplaceAndLoadDBFromURL(database, url)
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "replaceAndLoadDBFromURL failed", e)
            // Unlike the other methods, a failure here resolves with {result: false, error}
            // instead of rejecting the call.
            call.resolve(buildFailureResult(e))
        }
    }

    @PluginMethod
    fun triggerRebirth(call: PluginCall) {
        // Resolve immediately so the JS call doesn't hang. When an activity is
        // available, the actual restart happens on the UI thread.
        call.resolve()

        // context and getActivity() are the Plugin base class accessors.
        val appContext = context
        val activity = getActivity()

        if (activity != null) {
            Log.d(TAG, "triggerRebirth start")
            // runOnUiThread posts the restart, so the "done" log records only that the work was
            // handed over, not that the restart finished.
            activity.runOnUiThread { triggerRebirth(appContext) }
            Log.d(TAG, "triggerRebirth done")
        } else {
            // No activity - perform the rebirth directly on the calling thread.
            triggerRebirth(appContext)
        }
    }

    @PluginMethod
    fun getServerInfo(call: PluginCall) {
        try {
            // The first call constructs and starts the server; later calls reuse it. The reply
            // gives HTTP clients the port, protocol version and password.
            val info = ensureHttpServerInfo()
            call.resolve(
                JSObject().apply {
                    put("port", info.port)
                    put("protocolVersion", info.protocolVersion)
                    put("password", info.password)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "getServerInfo failed", e)
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun forceRestartHTTPServer(call: PluginCall) {
        try {
            // Stopping clears httpServer, so ensureHttpServerInfo then constructs and starts a new
            // server instance.
            stopHttpServer()
            ensureHttpServerInfo()
            call.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "forceRestartHTTPServer failed", e)
            call.reject(e.message)
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Only the HTTP server is stopped; database connections and executors stay in the
        // companion maps.
        stopHttpServer()
    }
}
