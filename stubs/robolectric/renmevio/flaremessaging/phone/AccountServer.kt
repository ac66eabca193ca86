// Stand-in for the GEOS account server, which can't be had here: an HTTP server on 127.0.0.1 that
// answers NetworkInterface's POST from registrations it keeps in memory, keyed by device serial.
package renmevio.flaremessaging.phone

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class AccountServer(
    private val checkAction: String,
    private val registerAction: String,
    private val updateAction: String
) {
    /** The stored users' fields under UserResponse's JSON names, by device serial. */
    val registrations = ConcurrentHashMap<String, JsonObject>()
    /** When set, every request is answered with this HTTP status and no body. */
    @Volatile var failWith: Int? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/bivy_account_management_test/") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            val failure = failWith
            if (failure != null) {
                exchange.sendResponseHeaders(failure, -1)
            } else {
                val reply = answer(request).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, reply.size.toLong())
                exchange.responseBody.write(reply)
            }
            exchange.close()
        }
        server.start()
    }

    private fun answer(request: JsonObject): JsonObject {
        val action = request.get("action")?.asString
        val serial = request.get("bivystickSerial")?.asString ?: ""
        val reply = JsonObject()
        when (action) {
            checkAction -> {
                val user = registrations[serial]
                if (user == null) {
                    reply.addProperty("action_response", "NOT_REGISTERED")
                } else {
                    user.entrySet().forEach { reply.add(it.key, it.value) }
                    reply.addProperty("action_response", "OK")
                }
            }
            registerAction, updateAction -> {
                request.remove("action")
                registrations[serial] = request
                reply.addProperty("action_response", "OK")
            }
            else -> reply.addProperty("action_response", "UNKNOWN_ACTION")
        }
        return reply
    }
}
