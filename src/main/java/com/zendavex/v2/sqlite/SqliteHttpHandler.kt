/*
 * Declares the operations an HTTP front end for SQLite dispatches to, each answering with a
 * JSObject. Every member must be implemented except atomic query batches, which by default throw
 * UnsupportedOperationException.
 */
package com.zendavex.v2.sqlite

import com.getcapacitor.JSObject
import org.json.JSONArray

interface SqliteHttpHandler {
  fun handleGetDatabaseList(): JSObject

  /**
   * clientId and clientType default to null, so callers may leave them out.
   */
  fun handleCreateConnection(
    database: String,
    clientId: String? = null,
    clientType: String? = null,
  ): JSObject

  fun handleOpen(database: String): JSObject

  fun handleCloseConnection(database: String): JSObject

  fun handleDeleteDatabase(database: String): JSObject

  fun handleQuery(
    database: String,
    statement: String,
    values: JSONArray?,
    clientId: String? = null,
  ): JSObject

  fun handleQueryBatch(
    database: String,
    queries: JSONArray,
    requestId: Double,
    batchChannelId: String,
    batchSequence: Long,
    clientId: String? = null,
  ): JSObject = throw UnsupportedOperationException("Atomic query batches are not supported")

  fun handleReplaceAndLoadDBFromURL(
    database: String,
    url: String,
  ): JSObject
}
