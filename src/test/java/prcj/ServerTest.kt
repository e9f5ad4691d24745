package prcj

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.Util
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress

// BasicPlug's server calls against a server on this machine
class ServerTest : AppTest() {
    /**
     * Port 0 lets the system pick a free port. url reads it after the socket is bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url = "http://127.0.0.1:${server.address.port}"
    private val requests = ArrayList<Map<String, Any?>>()

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray, compress: Boolean = false) {
        // A "compress" header of "Y" marks the response body as compressed.
        if (compress) exchange.responseHeaders.add("compress", "Y")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    init {
        server.createContext("/files/") { answer(it, 200, it.requestURI.path.toByteArray()) }
        server.createContext("/api") { ex ->
            val compress = ex.requestHeaders.getFirst("compress")
            val raw = ex.requestBody.readBytes()
            val body = if (compress.startsWith("Y")) Util.readCompressedStream(ByteArrayInputStream(raw)) else raw
            requests.add(mapOf("query" to ex.requestURI.query, "applId" to ex.requestHeaders.getFirst("applId"),
                "idToken" to ex.requestHeaders.getFirst("idToken"), "compress" to compress, "body" to Buff.parse(body)))
            // An apiName of "fail" gets a 500, to reach the client's error path.
            when (ex.requestURI.query) {
                "apiName=fail&methodName=m" -> answer(ex, 500, ByteArray(0))
                else -> {
                    // 500 characters of data, so the reply is worth compressing.
                    val reply = Buff.bytify(mapOf("rc" to 1, "msg" to "noted", "data" to "x".repeat(500)))
                    answer(ex, 200, Util.compressBytes(reply)!!, compress = true)
                }
            }
        }
        server.start()
    }

    /**
     * Frees the port after each test. A delay of 0 stops the server without waiting.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadFetchesIntoTheDownloadFolder() {
        start()
        assertEquals(File(Appl.downloadDir, "sub/a.txt").path, ok(callDefer("BasicPlug", "Download", listOf("$url/files/a.txt", "sub/a.txt"))))
        assertEquals("/files/a.txt", File(Appl.downloadDir, "sub/a.txt").readText())
        // A target that climbs out of the download folder fails with rc -1 and writes nothing
        // outside it.
        assertEquals(-1L, callDefer("BasicPlug", "Download", listOf("$url/files/x", "../x"))["rc"])
        assertTrue(!File(Appl.downloadDir!!.parentFile, "x").exists())
    }


    @Test
    fun callServerSendsBuffAndReadsTheAnswer() {
        config("srv_url" to url)
        start()
        Appl.idToken = "id1"
        val small = mapOf("apiName" to "notes", "methodName" to "save", "postData" to mapOf("n" to 1))
        val answer = call("BasicPlug", "CallServer", small)
        assertEquals(1L to "noted", answer["rc"] to answer["msg"])
        assertEquals("x".repeat(500), answer["data"])
        val big = small + ("postData" to mapOf("text" to "abc ".repeat(200) + "end"))
        assertEquals(1L, callDefer("BasicPlug", "CallServerDefer", big)["rc"])
        // The small body is sent uncompressed ("N"); the 800-odd character body is compressed
        // ("Y"). The second letter is "Y" both times.
        assertEquals(listOf("NY", "YY"), requests.map { it["compress"] })
        assertEquals(mapOf("query" to "apiName=notes&methodName=save", "applId" to "prcj.app", "idToken" to "id1",
            "compress" to "NY", "body" to mapOf("n" to 1L)), requests[0])
        assertEquals(mapOf("text" to "abc ".repeat(200) + "end"), requests[1]["body"])
        val failed = call("BasicPlug", "CallServer", small + ("apiName" to "fail") + ("methodName" to "m"))
        assertEquals(-1L to "CallServer error. Code: 500", failed["rc"] to failed["msg"])
    }
}
