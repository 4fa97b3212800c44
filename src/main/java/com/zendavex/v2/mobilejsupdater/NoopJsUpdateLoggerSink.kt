/*
 * Logger sink whose log call discards every event and its data.
 */
package com.zendavex.v2.mobilejsupdater

object NoopJsUpdateLoggerSink : JsUpdateLoggerSink {
    override fun log(event: String, data: Map<String, Any?>) {
    }
}
