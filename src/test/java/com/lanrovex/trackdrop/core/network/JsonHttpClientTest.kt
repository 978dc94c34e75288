/*
 * Runs JsonHttpClient.request against a JDK HttpServer on the loopback address, one handler per
 * case. The cases are a 429 with no body, a 200 with no body, and an echo of the request's method,
 * Content-Type and JSON body.
 */
package com.lanrovex.trackdrop.core.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonHttpClientTest {
    /**
     * Port 0 lets the system choose a free port; backlog 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 sends the headers with no body.
        createContext("/busy") { it.sendResponseHeaders(429, -1); it.close() }
        createContext("/empty") { it.sendResponseHeaders(200, -1); it.close() }
        createContext("/echo") { exchange ->
            val sent = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = JSONObject().put("method", exchange.requestMethod)
                .put("type", exchange.requestHeaders.getFirst("Content-Type")).put("sent", JSONObject(sent))
                .toString().toByteArray()
            // 201 checks that a success other than 200 is parsed too.
            exchange.sendResponseHeaders(201, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    /**
     * Read after start, so it holds the port actually bound.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun nonSuccessStatusThrowsHttpFailureWithTheStatus() {
        val failure = assertThrows(HttpFailure::class.java) { runBlocking { JsonHttpClient().request("$base/busy") } }
        assertEquals(429, failure.status)
    }

    @Test
    fun emptySuccessBodyGivesAnEmptyObject() {
        assertEquals(0, runBlocking { JsonHttpClient().request("$base/empty", "DELETE") }.length())
    }

    @Test
    fun jsonBodyIsSentAndTheAnswerParsed() {
        val answer = runBlocking { JsonHttpClient().request("$base/echo", "POST", body = JSONObject().put("device_code", "x")) }
        assertEquals("POST", answer.getString("method"))
        assertEquals("application/json", answer.getString("type"))
        assertEquals("x", answer.getJSONObject("sent").getString("device_code"))
    }
}
