// Stand-in for the JS-bundle update backend the updater asks (the real one cannot be had here).
// A small HTTP server on 127.0.0.1 answering from a folder of bundle zips named "<version>.zip":
// POST {baseUrl}/capacitor_updates/check/android offers the folder's newest bundle
// ({"major":false,"version":…,"url":…}) unless the caller's js_bundle_version header already names
// it; GET {baseUrl}/bundles/<name> serves the zip. With outageStatus set, every request gets that
// status and an empty body.
package com.zendavex.v2.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zendavex.v2.mobilejsupdater.isMobileJsVersionLowerThan
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import org.json.JSONObject

class UpdateBackendStandIn(private val bundles: File) : AutoCloseable {
    @Volatile var outageStatus: Int? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/capacitor_updates/check/android") { exchange -> answer(exchange, ::check) }
        server.createContext("/bundles/") { exchange -> answer(exchange, ::serveZip) }
        server.start()
    }

    private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
        try {
            handler(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun check(exchange: HttpExchange) {
        if (replyOutage(exchange)) return
        if (exchange.requestMethod != "POST") return reply(exchange, 405, ByteArray(0))
        val newest = bundles.listFiles { f -> f.isFile && f.name.endsWith(".zip") }
            ?.map { it.name.removeSuffix(".zip") }
            ?.maxWithOrNull { a, b ->
                when {
                    a.isMobileJsVersionLowerThan(b) -> -1
                    b.isMobileJsVersionLowerThan(a) -> 1
                    else -> a.compareTo(b)
                }
            }
        val answer = JSONObject().put("major", false)
        if (newest != null && newest != exchange.requestHeaders.getFirst("js_bundle_version")) {
            answer.put("version", newest)
                .put("url", "$baseUrl/bundles/${URLEncoder.encode("$newest.zip", "UTF-8")}")
        }
        reply(exchange, 200, answer.toString().toByteArray())
    }

    private fun serveZip(exchange: HttpExchange) {
        if (replyOutage(exchange)) return
        val file = File(bundles, exchange.requestURI.path.removePrefix("/bundles/"))
        if (!file.isFile || file.parentFile != bundles) return reply(exchange, 404, ByteArray(0))
        exchange.responseHeaders.add("Content-Type", "application/zip")
        reply(exchange, 200, file.readBytes())
    }

    private fun replyOutage(exchange: HttpExchange): Boolean {
        val status = outageStatus ?: return false
        reply(exchange, status, ByteArray(0))
        return true
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
