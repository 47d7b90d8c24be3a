/*
 * Stand-in for the pairing panel (https://pairing-panel.example), which can't be had here. It
 * keeps, in memory, which device registered which six-digit key and which playlist the operator
 * sent to a key, and answers DevicePairing's three calls:
 *   POST /api/tv/start {deviceId, key}  registers the key for the device
 *   POST /api/tv/poll  {deviceId}       {"playlist": {url, epgUrl}} once one was sent, else {}
 *   POST /api/tv/ack   {deviceId, bytes, channels, result}
 * and the operator's one action: POST /api/panel/send {key, url, epgUrl?}. Refusals are HTTP 4xx
 * with {"error": "..."}; every call from the TV needs a bearer token.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PairingPanel(private val server: HttpServer = sharedHttps) : AutoCloseable {
    private val keyOfDevice = ConcurrentHashMap<String, String>()
    private val playlistOfKey = ConcurrentHashMap<String, JSONObject>()

    /** The acks received, newest last, as the TV sent them. */
    val acks: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/api/tv/") { exchange -> answer(exchange) { tv(exchange, it) } }
        server.createContext("/api/panel/send") { exchange -> answer(exchange) { send(it) } }
    }

    /** The operator's action: sends a playlist address, and optionally an XMLTV one, to [key]. */
    fun send(key: String, url: String, epgUrl: String? = null): Pair<Int, JSONObject> =
        send(JSONObject().put("key", key).put("url", url).putOpt("epgUrl", epgUrl))

    private fun send(body: JSONObject): Pair<Int, JSONObject> {
        val key = body.optString("key")
        val url = body.optString("url")
        if (url.isBlank()) return refusal(400, "Informe o endereço da lista.")
        if (key !in keyOfDevice.values) return refusal(404, "Nenhuma TV aguarda esta chave.")
        val playlist = JSONObject().put("url", url)
        body.optString("epgUrl").takeIf { it.isNotBlank() }?.let { playlist.put("epgUrl", it) }
        playlistOfKey[key] = playlist
        return 200 to JSONObject().put("ok", true)
    }

    private fun tv(exchange: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token.isBlank()) return refusal(401, "Aparelho sem token.")
        val deviceId = body.optString("deviceId")
        if (deviceId.isBlank()) return refusal(400, "Aparelho não identificado.")
        return when (exchange.requestURI.path.removePrefix("/api/tv/")) {
            "start" -> {
                val key = body.optString("key")
                if (!key.matches(Regex("[0-9]{6}"))) return refusal(400, "Chave de ativação inválida.")
                val owner = keyOfDevice.entries.firstOrNull { it.value == key }?.key
                if (owner != null && owner != deviceId) {
                    return refusal(409, "Esta chave já está em uso por outro aparelho.")
                }
                keyOfDevice[deviceId] = key
                200 to JSONObject().put("ok", true)
            }
            "poll" -> {
                val key = keyOfDevice[deviceId] ?: return refusal(404, "Aparelho não registrado.")
                200 to JSONObject().putOpt("playlist", playlistOfKey[key])
            }
            "ack" -> {
                val key = keyOfDevice[deviceId] ?: return refusal(404, "Aparelho não registrado.")
                acks += body
                // A delivered playlist is not handed out again.
                if (body.optString("result") == "imported") playlistOfKey.remove(key)
                200 to JSONObject().put("ok", true)
            }
            else -> refusal(404, "Ação desconhecida.")
        }
    }

    private fun refusal(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        val (status, reply) = if (exchange.requestMethod != "POST") {
            refusal(405, "Use POST.")
        } else {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            runCatching { JSONObject(text) }.map(handle).getOrElse { refusal(400, "JSON inválido.") }
        }
        exchange.sendJson(status, reply.toString())
    }

    override fun close() {
        server.removeContext("/api/tv/")
        server.removeContext("/api/panel/send")
    }
}
