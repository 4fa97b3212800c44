/*
 * Tests the SqliteLite plugin: client registration, opening, closing and deleting databases,
 * binding values, batches, replacing a database from a URL with its progress event, the app
 * restart, and the loopback server it reports. sql sends any method with named options, rows runs
 * one statement and returns the result rows, and count reads the number of rows in a table t.
 * serveNotesDatabase builds a small SQLite file with the platform API and serves it from a JDK
 * HttpServer on a free loopback port. endProcess stops that server, if one was started, before the
 * process is reset.
 */
package com.zendavex.v2.bridge

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.MainActivity
import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.rejected
import com.zendavex.v2.testing.resolved
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.Permission
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Database names differ per test: the plugin keeps its connections for the whole process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class SqliteBridgeTest {
    private val start = AppStart()
    /**
     * Set only by serveNotesDatabase, so endProcess stops a server only when a test started one.
     */
    private var served: HttpServer? = null

    @After
    fun endProcess() {
        served?.stop(0)
        AppStart.freshProcess()
    }

    /**
     * putOpt skips null values, so an absent argument is left out of the options instead of being
     * sent as null.
     */
    private fun sql(method: String, vararg fields: Pair<String, Any?>): JSONObject =
        start.call("SqliteLite", method, JSONObject().apply { fields.forEach { (key, value) -> putOpt(key, value) } })

    /**
     * The values go as a JSON array in order, binding the statement's ? placeholders one by one.
     */
    private fun rows(database: String, statement: String, vararg values: Any?, clientId: String? = null): JSONArray =
        sql("query", "database" to database, "statement" to statement, "values" to JSONArray(values.toList()), "clientId" to clientId).resolved().getJSONArray("values")

    /**
     * Expects a table named t in the given database.
     */
    private fun count(database: String) = rows(database, "SELECT count(*) AS n FROM t").getJSONObject(0).getInt("n")

    /** A database file with one note, served over HTTP; gives its URL. */
    private fun serveNotesDatabase(): Pair<String, Long> {
        val file = File(start.activity.cacheDir, "served.db")
        // Built with the platform SQLite so the download is a real database file the plugin can
        // open.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE notes (title TEXT)")
            it.execSQL("INSERT INTO notes VALUES ('from the server')")
        }
        // Port 0 lets the system pick a free port, read back from server.address when the URL is
        // built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { served = it }
        server.createContext("/kb.db") { exchange ->
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
        }
        server.start()
        // Returns the size as well as the URL; the progress test expects it as both downloaded and
        // total bytes.
        return "http://127.0.0.1:${server.address.port}/kb.db" to file.length()
    }

    @Test
    fun createConnectionRegistersAClientWhoseQueriesAreServed() {
        // Without a database name the call answers with an error object on the reply.
        assertEquals("Database name is required", sql("createConnection").getJSONObject("error").getString("message"))
        assertTrue(sql("createConnection", "database" to "clientsDb", "clientId" to "main-1", "clientType" to "main").resolved().getBoolean("result"))
        // Queries tagged with the registered clientId run; one with an unknown id is refused with
        // the message checked next.
        assertEquals(1, rows("clientsDb", "SELECT 1 AS x", clientId = "main-1").getJSONObject(0).getInt("x"))
        val stranger = sql("query", "database" to "clientsDb", "statement" to "SELECT 1", "clientId" to "worker-9")
        assertEquals("SQL client has been replaced or was not registered", stranger.getJSONObject("error").getString("message"))
    }

    @Test
    fun openCreatesTheDatabaseFileInWalMode() {
        assertTrue(sql("open", "database" to "openedDb").resolved().getBoolean("result"))
        // The file on disk is the database name with SQLite.db appended.
        assertTrue(start.activity.getDatabasePath("openedDbSQLite.db").exists())
        assertEquals("wal", rows("openedDb", "PRAGMA journal_mode").getJSONObject(0).getString("journal_mode"))
    }

    @Test
    fun closeConnectionDropsAnUncommittedTransactionAndItsLock() {
        rows("closedDb", "CREATE TABLE t (v)")
        // Opens a transaction that is never committed.
        rows("closedDb", "BEGIN")
        rows("closedDb", "INSERT INTO t VALUES (1)")
        assertTrue(sql("closeConnection", "database" to "closedDb").resolved().getBoolean("result"))
        // This insert goes through only because closing released the old transaction's lock; the
        // count of 1 shows the first insert was rolled back.
        rows("closedDb", "INSERT INTO t VALUES (2)")
        assertEquals(1, count("closedDb"))
    }

    @Test
    fun deleteDatabaseRemovesTheFile() {
        assertEquals("Database name is required", sql("deleteDatabase").rejected())
        sql("open", "database" to "deletedDb").resolved()
        assertTrue(sql("deleteDatabase", "database" to "deletedDb").resolved().getBoolean("result"))
        assertFalse(start.activity.getDatabasePath("deletedDbSQLite.db").exists())
    }

    @Test
    fun queryBindsSeveralValuesAndReadsRowsBack() {
        rows("queryDb", "CREATE TABLE notes (id INTEGER, title TEXT, body BLOB)")
        // A JSON array of numbers binds as a BLOB, and null binds as SQL NULL.
        rows("queryDb", "INSERT INTO notes VALUES (?, ?, ?)", 1, "first", JSONArray(listOf(104, 105)))
        rows("queryDb", "INSERT INTO notes VALUES (?, ?, ?)", 2, "second", null)
        val found = rows("queryDb", "SELECT * FROM notes WHERE id IN (?, ?) ORDER BY id", 1, 2)
        assertEquals(2, found.length())
        assertEquals("first", found.getJSONObject(0).getString("title"))
        // BLOB columns come back as Base64 text.
        assertEquals("aGk=", found.getJSONObject(0).getString("body"))
        assertTrue(found.getJSONObject(1).isNull("body"))
    }

    @Test
    fun queryBatchCommitsItsWritesTogether() {
        rows("batchDb", "CREATE TABLE t (v)")
        val queries = JSONArray(listOf("BEGIN", "INSERT INTO t VALUES (1)", "INSERT INTO t VALUES (2)", "COMMIT").map { JSONObject().put("statement", it) })
        // requestId, batchChannelId and batchSequence identify the batch; the first time it is
        // seen, alreadyHandled is false.
        val batch = sql("queryBatch", "database" to "batchDb", "queries" to queries, "requestId" to 1, "batchChannelId" to "c", "batchSequence" to 1).resolved()
        assertEquals(4, batch.getInt("statementCount"))
        assertFalse(batch.getBoolean("alreadyHandled"))
        // Both inserts of the BEGIN to COMMIT batch are visible afterwards.
        assertEquals(2, count("batchDb"))
    }

    @Test
    fun getDatabaseListNamesTheDatabaseFiles() {
        sql("open", "database" to "listA").resolved()
        sql("open", "database" to "listB").resolved()
        val names = sql("getDatabaseList").resolved().getJSONArray("values")
        // The list names files with the SQLite.db suffix, compared as a set since the order is not
        // checked.
        assertEquals(setOf("listASQLite.db", "listBSQLite.db"), (0 until names.length()).map(names::getString).toSet())
    }

    @Test
    fun replaceAndLoadDBFromURLSwapsInTheDownloadedDatabase() {
        val (url, _) = serveNotesDatabase()
        // A table that exists only locally, so its absence later proves the file was swapped.
        rows("kbDb", "CREATE TABLE old (v)")
        assertTrue(sql("replaceAndLoadDBFromURL", "database" to "kbDb", "url" to url).resolved().getBoolean("result"))
        assertEquals("from the server", rows("kbDb", "SELECT title FROM notes").getJSONObject(0).getString("title"))
        assertTrue(sql("query", "database" to "kbDb", "statement" to "SELECT * FROM old").rejected().contains("no such table"))
        // A failed download answers with the reason.
        val missing = sql("replaceAndLoadDBFromURL", "database" to "kbDb", "url" to url.replace("kb.db", "absent.db")).resolved()
        assertFalse(missing.getBoolean("result"))
        assertTrue(missing.getString("error").startsWith("Download failed"))
    }

    @Test
    fun bulkLoginDownloadProgressReportsTheDownloadedBytes() {
        val (url, size) = serveNotesDatabase()
        val progress = start.listen("SqliteLite", "bulkLoginDownloadProgress")
        // The listener is registered before the download so its single progress event is caught.
        sql("replaceAndLoadDBFromURL", "database" to "progressDb", "url" to url).resolved()
        val event = start.replies(progress).single().getJSONObject("data")
        // The one event carries the full size twice, since the server sent the exact length.
        assertEquals(size, event.getLong("downloadedBytes"))
        assertEquals(size, event.getLong("totalBytes"))
    }

    @Test
    fun triggerRebirthRestartsTheAppInAFreshTask() {
        // A SecurityManager that allows everything except exiting, so the process exit
        // triggerRebirth performs turns into a catchable exception.
        val exit = object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        System.setSecurityManager(exit)
        try {
            val id = start.post("SqliteLite", "triggerRebirth")
            // Idles the main looper up to 500 times, 10 ms apart, until the exit is attempted; the
            // exception's message carries the exit status.
            val stopped = assertThrows(SecurityException::class.java) { repeat(500) { start.idle(); Thread.sleep(10) } }
            assertEquals("exit 0", stopped.message)
            // The call was also answered with success.
            assertTrue(start.replies(id).single().getBoolean("success"))
        } finally {
            // Restored in finally so nothing after this test is barred from exiting.
            System.setSecurityManager(null)
        }
        val restart = shadowOf(start.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Exactly these two flags: the restart runs in a new task and clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun getServerInfoStartsTheLoopbackServer() {
        val info = sql("getServerInfo").resolved()
        assertEquals(3, info.getInt("protocolVersion"))
        assertTrue(info.getString("password").isNotBlank())
        // Connecting succeeds only if a server is listening on the reported port; a refusal would
        // throw.
        Socket("127.0.0.1", info.getInt("port")).close()
    }

    @Test
    fun forceRestartHTTPServerGivesANewPortAndPassword() {
        val before = sql("getServerInfo").resolved()
        sql("forceRestartHTTPServer").resolved()
        val after = sql("getServerInfo").resolved()
        assertNotEquals(before.getInt("port"), after.getInt("port"))
        assertNotEquals(before.getString("password"), after.getString("password"))
        // The old port refuses connections, so the first server was shut down.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", before.getInt("port")).close() }
    }
}
