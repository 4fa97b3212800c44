package com.zendavex.v2.sqlite

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.testing.PluginHost
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqliteLitePluginTest {
    private val host = PluginHost(SqliteLitePlugin::class.java)
    private lateinit var server: JSObject
    private var requestId = 0

    @After
    fun close() = host.close()

    private fun plugin(method: String, vararg fields: Pair<String, Any?>) =
        host.answer(host.call("SqliteLite", method, JSObject().apply { fields.forEach { (key, value) -> put(key, value) } }))

    private fun startServer() = plugin("getServerInfo").ok().also { server = it }

    private fun auth() = JSONObject().put("password", server.getString("password"))

    private fun post(path: String, body: JSONObject, port: Int = server.getInt("port")): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to JSONObject(text)
    }

    private fun query(database: String, statement: String, vararg values: Any?, clientId: String? = null) =
        post("/query", auth().put("requestId", ++requestId).put("database", database).put("statement", statement)
            .put("values", JSONArray(values.toList())).putOpt("clientId", clientId))

    private fun batch(database: String, sequence: Any, vararg statements: String) =
        post("/query_batch", auth().put("requestId", ++requestId).put("database", database).put("batchChannelId", "channel")
            .put("batchSequence", sequence).put("queries", JSONArray(statements.map { JSONObject().put("statement", it) })))

    private fun ok(response: Pair<Int, JSONObject>): JSONObject {
        assertEquals(response.second.toString(), 200, response.first)
        return response.second
    }

    private fun scalar(database: String, statement: String, clientId: String? = null): Any =
        ok(query(database, statement, clientId = clientId)).getJSONArray("values").getJSONObject(0).get("x")

    @Test
    fun httpQueryBindsValuesAndReadsThemBackTyped() {
        assertEquals(3, startServer().getInt("protocolVersion"))
        ok(query("typed", "CREATE TABLE t (i INTEGER, r REAL, s TEXT, b BLOB, n TEXT, f INTEGER)"))
        ok(query("typed", "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)", 42, 1.5, "héllo ✓", JSONArray(listOf(1, 2, 255)), null, true))
        val row = ok(query("typed", "SELECT * FROM t WHERE i = ?", 42)).getJSONArray("values").getJSONObject(0)
        assertEquals(42, row.get("i"))
        assertEquals(1.5, row.get("r"))
        assertEquals("héllo ✓", row.get("s"))
        assertEquals("AQL/", row.get("b"))
        assertTrue(row.isNull("n"))
        assertEquals(1, row.get("f"))
    }

    @Test
    fun httpRefusesWrongPasswordMissingOrRepeatedRequestIdAndUnknownPath() {
        startServer()
        val body = { JSONObject().put("database", "refusals").put("statement", "SELECT 1") }
        assertEquals(401, post("/query", body().put("requestId", 1).put("password", "wrong")).first)
        assertEquals(401, post("/query", body().put("requestId", 1)).first)
        assertEquals(400, post("/query", body().put("password", server.getString("password"))).first)
        ok(post("/query", body().put("password", server.getString("password")).put("requestId", 5)))
        val (code, repeated) = post("/query", body().put("password", server.getString("password")).put("requestId", 5))
        assertEquals(409, code)
        assertEquals("REQUEST_ALREADY_HANDLED", repeated.getString("errorCode"))
        assertEquals(404, post("/nowhere", body().put("password", server.getString("password")).put("requestId", 6)).first)
        val preflight = URL("http://127.0.0.1:${server.getInt("port")}/query").openConnection() as HttpURLConnection
        preflight.requestMethod = "OPTIONS"
        assertEquals(204, preflight.responseCode)
        assertEquals("POST,OPTIONS", preflight.getHeaderField("Access-Control-Allow-Methods"))
    }

    @Test
    fun queryBatchCommitsAtomicallyOncePerSequence() {
        startServer()
        ok(query("batch", "CREATE TABLE t (v INTEGER)"))
        assertFalse(ok(batch("batch", 1, "BEGIN", "INSERT INTO t VALUES (1)", "INSERT INTO t VALUES (2)", "COMMIT")).getBoolean("alreadyHandled"))
        assertTrue(ok(batch("batch", 1, "BEGIN", "INSERT INTO t VALUES (3)", "COMMIT")).getBoolean("alreadyHandled"))
        // A failing write rolls the whole batch back and leaves its sequence free for a retry.
        assertEquals(500, batch("batch", 2, "BEGIN", "INSERT INTO t VALUES (4)", "INSERT INTO missing VALUES (5)", "COMMIT").first)
        assertFalse(ok(batch("batch", 2, "BEGIN", "INSERT INTO t VALUES (6)", "COMMIT")).getBoolean("alreadyHandled"))
        assertEquals("1,2,6", scalar("batch", "SELECT group_concat(v) AS x FROM (SELECT v FROM t ORDER BY v)"))
        // Malformed batches are refused, even under a sequence already handled.
        assertEquals(400, batch("batch", 1, "BEGIN", "SELECT * FROM t", "COMMIT").first)
        assertEquals(400, batch("batch", 3, "INSERT INTO t VALUES (7)", "INSERT INTO t VALUES (8)", "COMMIT").first)
        assertEquals(400, batch("batch", 3, "BEGIN", "COMMIT").first)
        assertEquals(400, batch("batch", 2.5, "BEGIN", "INSERT INTO t VALUES (9)", "COMMIT").first)
        ok(query("batch", "BEGIN"))
        assertEquals(500, batch("batch", 3, "BEGIN", "INSERT INTO t VALUES (10)", "COMMIT").first)
    }

    @Test
    fun requestStatusAndDebugStateDescribeHandledRequests() {
        startServer()
        ok(query("status", "CREATE TABLE t (v)"))
        assertEquals(500, query("status", "SELECT * FROM nothing").first)
        val done = ok(post("/request_status", auth().put("requestId", 1)))
        assertEquals("completed", done.getString("status"))
        assertEquals("/query", done.getString("path"))
        val failed = ok(post("/request_status", auth().put("requestId", 2)))
        assertEquals("error", failed.getString("status"))
        assertTrue(failed.getString("errorMessage").contains("nothing"))
        assertEquals("unknown", ok(post("/request_status", auth().put("requestId", 99))).getString("status"))
        assertEquals(400, post("/request_status", auth()).first)
        assertEquals(401, post("/get_debug_state", JSONObject()).first)
        val debug = ok(post("/get_debug_state", auth()))
        assertEquals(server.getInt("port"), debug.getJSONObject("server").getInt("port"))
        assertEquals(2, debug.getInt("totalRequestsServed"))
        // A failed request is not recorded as executed, so it may be retried under its id.
        assertEquals(1.0, debug.getJSONObject("lastRequestIdExecutedByDb").getDouble("status"), 0.0)
        assertTrue(debug.getString("lastErrorMessage").contains("nothing"))
    }

    @Test
    fun transactionsBelongToOneClientAndReplacedClientsAreRefused() {
        startServer()
        fun connect(id: String?, type: String?) = plugin("createConnection", "database" to "clients", "clientId" to id, "clientType" to type)
        connect("main-1", "main").ok()
        connect("worker-1", "worker").ok()
        ok(query("clients", "CREATE TABLE t (v)", clientId = "worker-1"))
        ok(query("clients", "BEGIN", clientId = "worker-1"))
        ok(query("clients", "INSERT INTO t VALUES (1)", clientId = "worker-1"))
        assertEquals("Cannot end another SQL client's transaction", query("clients", "COMMIT", clientId = "main-1").second.getString("error"))
        assertEquals(500, query("clients", "BEGIN", clientId = "main-1").first)
        ok(query("clients", "COMMIT", clientId = "worker-1"))
        // A new worker retires the one it replaces.
        connect("worker-2", "worker").ok()
        assertEquals(500, query("clients", "SELECT 1 AS x", clientId = "worker-1").first)
        assertEquals("SQL client has been replaced", connect("worker-1", "worker").message)
        assertEquals("SQL client ID and type are required together", connect("worker-3", null).message)
        // A new main client rolls back the open transaction and retires every client.
        ok(query("clients", "BEGIN", clientId = "worker-2"))
        ok(query("clients", "INSERT INTO t VALUES (2)", clientId = "worker-2"))
        connect("main-2", "main").ok()
        assertEquals(1, scalar("clients", "SELECT count(*) AS x FROM t", clientId = "main-2"))
        assertEquals(500, query("clients", "SELECT 1 AS x", clientId = "worker-2").first)
    }

    @Test
    fun pluginCallsQueryListAndDeleteDatabases() {
        plugin("createConnection", "database" to "alpha").ok()
        plugin("open", "database" to "beta").ok()
        plugin("query", "database" to "alpha", "statement" to "CREATE TABLE t (v)").ok()
        plugin("query", "database" to "alpha", "statement" to "INSERT INTO t VALUES (?)", "values" to JSArray(listOf(7))).ok()
        val rows = plugin("query", "database" to "alpha", "statement" to "SELECT v FROM t").ok().getJSONArray("values")
        assertEquals(7, rows.getJSONObject(0).getInt("v"))
        val list = { plugin("getDatabaseList").ok().getJSONArray("values").let { names -> (0 until names.length()).map(names::getString).toSet() } }
        assertEquals(setOf("alphaSQLite.db", "betaSQLite.db"), list())
        assertTrue(plugin("deleteDatabase", "database" to "alpha").ok().getBoolean("result"))
        assertEquals(setOf("betaSQLite.db"), list())
        assertEquals("Database name is required", plugin("deleteDatabase").message)
    }

    @Test
    fun replaceAndLoadDBFromURLSwapsInADownloadedDatabaseAndReportsProgress() {
        val source = File(RuntimeEnvironment.getApplication().cacheDir, "served.db")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(source, null).use {
            it.execSQL("CREATE TABLE notes (title TEXT)")
            it.execSQL("INSERT INTO notes VALUES ('from the server')")
        }
        val served = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        served.createContext("/kb.db") { exchange ->
            val bytes = source.readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        served.start()
        try {
            val url = "http://127.0.0.1:${served.address.port}"
            plugin("query", "database" to "kb", "statement" to "CREATE TABLE old (v)").ok()
            val progress = host.listen("SqliteLite", "bulkLoginDownloadProgress")
            assertTrue(plugin("replaceAndLoadDBFromURL", "database" to "kb", "url" to "$url/kb.db").ok().getBoolean("result"))
            val event = host.answers(progress, 1).first().ok()
            assertEquals(source.length(), event.getLong("downloadedBytes"))
            assertEquals(source.length(), event.getLong("totalBytes"))
            val rows = plugin("query", "database" to "kb", "statement" to "SELECT title FROM notes").ok().getJSONArray("values")
            assertEquals("from the server", rows.getJSONObject(0).getString("title"))
            assertTrue(plugin("query", "database" to "kb", "statement" to "SELECT * FROM old").message!!.contains("no such table"))
            val missing = plugin("replaceAndLoadDBFromURL", "database" to "kb", "url" to "$url/absent.db").ok()
            assertFalse(missing.getBoolean("result"))
            assertTrue(missing.getString("error").orEmpty().startsWith("Download failed"))
        } finally {
            served.stop(0)
        }
    }

    @Test
    fun forceRestartHTTPServerGivesANewPortAndPassword() {
        val before = startServer()
        plugin("forceRestartHTTPServer").ok()
        val after = startServer()
        assertNotEquals(before.getInt("port"), after.getInt("port"))
        assertNotEquals(before.getString("password"), after.getString("password"))
        assertEquals(401, post("/get_debug_state", JSONObject().put("password", before.getString("password"))).first)
        ok(post("/get_debug_state", auth()))
        assertThrows(ConnectException::class.java) { post("/get_debug_state", auth(), before.getInt("port")) }
    }
}
