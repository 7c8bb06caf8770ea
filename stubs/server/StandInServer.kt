// A small HTTP server on 127.0.0.1 for the stand-ins of the SDKs' servers (analytics and ads), which
// can't be had here. It records every request and answers through the routes a subclass gives.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

open class StandInServer {
    class Request(val method: String, val path: String, val query: String?, val body: String, val headers: Map<String, List<String>>)

    class Response(val status: Int, val bytes: ByteArray, val headers: Map<String, String> = emptyMap()) {
        constructor(status: Int, body: String, headers: Map<String, String> = emptyMap()) : this(status, body.toByteArray(), headers)
    }

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Requests to [path], oldest first. */
    fun requests(path: String) = requests.filter { it.path == path }

    protected fun route(path: String, answer: (Request) -> Response) {
        server.createContext(path) { exchange ->
            val request = Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.query,
                exchange.requestBody.readBytes().decodeToString(), exchange.requestHeaders.toMap())
            requests.add(request)
            val response = try {
                answer(request)
            } catch (e: Exception) {
                Response(500, """{"errors":["${e.message}"]}""")
            }
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            if ("Content-Type" !in response.headers) exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = response.bytes
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
