package com.zendavex.v2.sqlite

import java.util.LinkedHashMap

class FinishedRequestLifecycles :
  LinkedHashMap<Double, SqliteHttpServer.RequestLifecycle>() {
  /**
   * Insertion order is kept, so the entry dropped is the one added earliest, capping memory at
   * 10,000 finished requests.
   */
  override fun removeEldestEntry(
    eldest: MutableMap.MutableEntry<Double, SqliteHttpServer.RequestLifecycle>
  ): Boolean {
    // Drop the oldest entry once the map holds more than 10,000 entries.
    return size > 10_000
  }
}
