/*
 * Exercises the SqliteLite plugin's loopback HTTP server. Calling getServerInfo through the app
 * bridge yields its port, password and protocol version, and the tests then post JSON to the
 * server with HttpURLConnection. Each query carries the password and a fresh requestId from a
 * counter shared across the test, so ids 1, 2, and so on follow the order of query and batch
 * calls. The tests cover typed binding, refusal codes, batch sequences, request status, debug
 * state and per-client transaction ownership.
 */
package com.zendavex.v2.sqlite

import com.zendavex.v2.host.webkit.ShadowLoadingWebView
import com.zendavex.v2.testing.AppStart
import com.zendavex.v2.testing.rejected
import com.zendavex.v2.testing.resolved
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The loopback HTTP server, started through MainActivity's bridge as the page starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoadingWebView::class])
class SqliteLitePluginTest {
    private val start = AppStart()
    /**
     * Filled by startServer, which must run before any helper that reads the port or password.
     */
    private lateinit var server: JSONObject
    private var requestId = 0

    @After
    fun endProcess() = AppStart.freshProcess()

    /**
     * putOpt skips null values, so an absent client id or type is left out of the options.
     */
    private fun plugin(method: String, vararg fields: Pair<String, Any?>) =
        start.call("SqliteLite", method, JSONObject().apply { fields.forEach { (key, value) -> putOpt(key, value) } })

    private fun startServer() = plugin("getServerInfo").resolved().also { server = it }

    private fun auth() = JSONObject().put("password", server.getString("password"))

    private fun post(path: String, body: JSONObject, port: Int = server.getInt("port")): Pair<Int, JSONObject> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        // Error responses carry their body on the error stream, so the input stream is read only
        // for codes below 400.
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return code to JSONObject(text)
    }

    /**
     * Values are bound by position, and clientId is sent only when given.
     */
    private fun query(database: String, statement: String, vararg values: Any?, clientId: String? = null) =
        post("/query", auth().put("requestId", ++requestId).put("database", database).put("statement", statement)
            .put("values", JSONArray(values.toList())).putOpt("clientId", clientId))

    /**
     * All batches here share one channel id and carry the given sequence, which may be any JSON
     * value so that refusals can be tested.
     */
    private fun batch(database: String, sequence: Any, vararg statements: String) =
        post("/query_batch", auth().put("requestId", ++requestId).put("database", database).put("batchChannelId", "channel")
            .put("batchSequence", sequence).put("queries", JSONArray(statements.map { JSONObject().put("statement", it) })))

    private fun ok(response: Pair<Int, JSONObject>): JSONObject {
        assertEquals(response.second.toString(), 200, response.first)
        return response.second
    }

    /**
     * Reads column x of the first row, so statements alias their result as x.
     */
    private fun scalar(database: String, statement: String, clientId: String? = null): Any =
        ok(query(database, statement, clientId = clientId)).getJSONArray("values").getJSONObject(0).get("x")

    @Test
    fun httpQueryBindsValuesAndReadsThemBackTyped() {
        assertEquals(3, startServer().getInt("protocolVersion"))
        ok(query("typed", "CREATE TABLE t (i INTEGER, r REAL, s TEXT, b BLOB, n TEXT, f INTEGER)"))
        // The array is bound into the BLOB column and true into the INTEGER one.
        ok(query("typed", "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)", 42, 1.5, "héllo ✓", JSONArray(listOf(1, 2, 255)), null, true))
        val row = ok(query("typed", "SELECT * FROM t WHERE i = ?", 42)).getJSONArray("values").getJSONObject(0)
        assertEquals(42, row.get("i"))
        assertEquals(1.5, row.get("r"))
        assertEquals("héllo ✓", row.get("s"))
        // The blob does not read back as the array it was bound from, but as a string.
        assertEquals("AQL/", row.get("b"))
        assertEquals(JSONObject.NULL, row.get("n"))
        assertEquals(1, row.get("f"))
    }

    @Test
    fun httpRefusesWrongPasswordMissingOrRepeatedRequestIdAndUnknownPath() {
        startServer()
        val body = { JSONObject().put("database", "refusals").put("statement", "SELECT 1") }
        // Wrong and missing passwords both give 401; a correct password without a requestId gives
        // 400.
        assertEquals(401, post("/query", body().put("requestId", 1).put("password", "wrong")).first)
        assertEquals(401, post("/query", body().put("requestId", 1)).first)
        assertEquals(400, post("/query", body().put("password", server.getString("password"))).first)
        ok(post("/query", body().put("password", server.getString("password")).put("requestId", 5)))
        // Reusing a completed requestId is refused with 409 instead of running the query again.
        val (code, repeated) = post("/query", body().put("password", server.getString("password")).put("requestId", 5))
        assertEquals(409, code)
        assertEquals("REQUEST_ALREADY_HANDLED", repeated.getString("errorCode"))
        assertEquals(404, post("/nowhere", body().put("password", server.getString("password")).put("requestId", 6)).first)
        // A preflight needs no password and answers with the allowed methods.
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
        // Sending sequence 1 again is reported as handled and its insert of 3 is not applied, as
        // the final 1,2,6 shows.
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
        // With a transaction already open from a plain query, the batch fails with 500.
        ok(query("batch", "BEGIN"))
        assertEquals(500, batch("batch", 3, "BEGIN", "INSERT INTO t VALUES (10)", "COMMIT").first)
    }

    @Test
    fun requestStatusAndDebugStateDescribeHandledRequests() {
        startServer()
        ok(query("status", "CREATE TABLE t (v)"))
        // These two queries take requestIds 1 and 2; the status posts send their id by hand and
        // leave the counter alone.
        assertEquals(500, query("status", "SELECT * FROM nothing").first)
        val done = ok(post("/request_status", auth().put("requestId", 1)))
        assertEquals("completed", done.getString("status"))
        assertEquals("/query", done.getString("path"))
        val failed = ok(post("/request_status", auth().put("requestId", 2)))
        assertEquals("error", failed.getString("status"))
        assertTrue(failed.getString("errorMessage").contains("nothing"))
        // An id that was never used answers unknown, and a request with no id at all gives 400.
        assertEquals("unknown", ok(post("/request_status", auth().put("requestId", 99))).getString("status"))
        assertEquals(400, post("/request_status", auth()).first)
        // The debug state needs the password, just as queries do.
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
        // Registers a client for the database through the bridge; a null id or type is omitted
        // from the call.
        fun connect(id: String?, type: String?) = plugin("createConnection", "database" to "clients", "clientId" to id, "clientType" to type)
        connect("main-1", "main").resolved()
        connect("worker-1", "worker").resolved()
        ok(query("clients", "CREATE TABLE t (v)", clientId = "worker-1"))
        ok(query("clients", "BEGIN", clientId = "worker-1"))
        ok(query("clients", "INSERT INTO t VALUES (1)", clientId = "worker-1"))
        // Only the client that began the transaction may end it, and another client cannot begin
        // one while it is open.
        assertEquals("Cannot end another SQL client's transaction", query("clients", "COMMIT", clientId = "main-1").second.getString("error"))
        assertEquals(500, query("clients", "BEGIN", clientId = "main-1").first)
        ok(query("clients", "COMMIT", clientId = "worker-1"))
        // A new worker retires the one it replaces.
        connect("worker-2", "worker").resolved()
        // worker-1 is refused once replaced and cannot register again under its old id.
        assertEquals(500, query("clients", "SELECT 1 AS x", clientId = "worker-1").first)
        assertEquals("SQL client has been replaced", connect("worker-1", "worker").rejected())
        assertEquals("SQL client ID and type are required together", connect("worker-3", null).rejected())
        // A new main client rolls back the open transaction and retires every client.
        ok(query("clients", "BEGIN", clientId = "worker-2"))
        ok(query("clients", "INSERT INTO t VALUES (2)", clientId = "worker-2"))
        connect("main-2", "main").resolved()
        // A count of 1 means worker-2's uncommitted insert of 2 was rolled back.
        assertEquals(1, scalar("clients", "SELECT count(*) AS x FROM t", clientId = "main-2"))
        assertEquals(500, query("clients", "SELECT 1 AS x", clientId = "worker-2").first)
    }
}
