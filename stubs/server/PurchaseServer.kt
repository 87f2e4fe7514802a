/*
 * Stand-in for the purchase server, which can't be had here: a small working replacement written from
 * RemoteRepository's calls. POST /addpurchase with the form fields orderId, userId, app and tier keeps
 * the purchase and answers {"result":"0"}; it answers {"result":"1"} when that order id is already kept
 * or a field is missing.
 */
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class PurchaseServer(port: Int) {
    /* The purchases kept, by order id */
    val purchases = ConcurrentHashMap<String, Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/addpurchase") { exchange ->
            val fields = exchange.requestBody.bufferedReader().readText().split("&")
                .map { it.split("=", limit = 2) }
                .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val kept = listOf("orderId", "userId", "app", "tier").all { !fields[it].isNullOrEmpty() } &&
                purchases.putIfAbsent(fields.getValue("orderId"), fields) == null
            val answer = """{"result":"${if (kept) "0" else "1"}"}""".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
