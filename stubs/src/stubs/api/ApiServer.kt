// Stand-in for the app's backend (https://api.example): a small in-memory HTTP server with the same endpoints.
package stubs.api

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

data class BoundDevice(val deviceId: String, val deviceName: String, val fingerprint: String, val boundAt: Long)
data class VpnSession(val region: String, val deviceId: String, val startedAt: Long)
data class RecordedCall(val method: String, val path: String, val headers: Map<String, String>, val body: String)

class ServerState {
    val secrets: MutableMap<String, String> = ConcurrentHashMap()
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    val devices: MutableMap<String, MutableList<BoundDevice>> = ConcurrentHashMap()
    val sessions: MutableMap<String, VpnSession> = ConcurrentHashMap()
    // Copy-on-write: callers read these while the server's threads add to them.
    val events: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
    val calls: MutableList<RecordedCall> = CopyOnWriteArrayList()
    @Volatile var maxDevices: Int = 2

    fun issueToken(userId: String): String = UUID.randomUUID().toString().also { tokens[it] = userId }
}

class ApiCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: String,
    private val state: ServerState,
) {
    fun header(name: String): String? = headers[name.lowercase()]

    @Suppress("UNCHECKED_CAST")
    fun json(): Map<String, Any?> =
        if (body.isBlank()) emptyMap() else (Gson().fromJson(body, Map::class.java) as Map<String, Any?>)

    val userId: String? get() = header("X-Auth-Token")?.let { state.tokens[it] }
}

class ApiReply(val status: Int, val body: Any?)

fun ok(body: Any?) = ApiReply(200, body)
/**
 * Inside package stubs.api this function is chosen over Kotlin's standard error(). So a call such
 * as error(404, "...") builds a reply with that status, success false and the message, where the
 * standard error() would throw an IllegalStateException.
 */
fun error(status: Int, message: String) = ApiReply(status, mapOf("success" to false, "message" to message))

class ApiServer(private val requestedPort: Int = 0) {
    val state = ServerState()
    private val routes = ConcurrentHashMap<String, (ApiCall) -> ApiReply>()
    private val gson = Gson()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        installLogin()
        installAnalytics()
        installVpn()
        installCountries()
        installDevices()
        installProbe()
    }

    fun route(method: String, path: String, handler: (ApiCall) -> ApiReply) {
        routes["$method $path"] = handler
    }

    fun start(): ApiServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val method = exchange.requestMethod
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            state.calls += RecordedCall(method, path, headers, body)
            val handler = routes["$method $path"]
            val reply = try {
                handler?.invoke(ApiCall(method, path, query, headers, body, state)) ?: error(404, "Not found: $method $path")
            } catch (e: Exception) {
                error(500, e.message ?: e.toString())
            }
            val bytes = when (val b = reply.body) {
                null -> ByteArray(0)
                is String -> b.toByteArray()
                else -> gson.toJson(b).toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", if (reply.body is String) "text/plain; charset=utf-8" else "application/json")
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }
    }
}

/** Starts the stand-in alone: `java -cp ... stubs.api.ApiServerKt [port]` (see README). */
fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("API server stand-in listening on ${server.baseUrl} (run the app with -Duin.host=${server.baseUrl})")
    Thread.currentThread().join()
}
