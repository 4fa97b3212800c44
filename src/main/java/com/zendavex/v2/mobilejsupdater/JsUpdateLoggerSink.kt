/*
 * A single method that receives an event name and its data map to log.
 */
package com.zendavex.v2.mobilejsupdater

interface JsUpdateLoggerSink {
    fun log(event: String, data: Map<String, Any?>)
}
