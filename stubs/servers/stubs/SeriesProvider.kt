/*
 * Stand-in for an Xtream-style provider, which can't be had here. It serves, for one user name and
 * password, the files of a data folder: get.php answers with playlist.m3u, and player_api.php
 * answers action=get_series with series.json (the array of series) and
 * action=get_series_info&series_id=N with series_info/N.json. Wrong credentials get HTTP 403.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLEncoder

class SeriesProvider(
    private val data: File,
    private val user: String,
    private val password: String,
    private val server: HttpServer = httpServer(),
) : AutoCloseable {
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The playlist address a panel operator would send for this provider. */
    val playlistUrl: String get() =
        "$base/get.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}&type=m3u_plus"

    init {
        server.createContext("/get.php") { exchange ->
            if (authorized(exchange)) serve(exchange, File(data, "playlist.m3u"), "audio/x-mpegurl")
        }
        server.createContext("/player_api.php") { exchange ->
            if (!authorized(exchange)) return@createContext
            val query = exchange.queryParameters()
            when (query["action"]) {
                "get_series" -> serve(exchange, File(data, "series.json"), "application/json")
                "get_series_info" -> {
                    val id = query["series_id"]?.toLongOrNull()
                    serve(exchange, File(data, "series_info/$id.json"), "application/json")
                }
                else -> exchange.sendJson(400, """{"error":"unknown action"}""")
            }
        }
        server.start()
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        val query = exchange.queryParameters()
        if (query["username"] == user && query["password"] == password) return true
        exchange.sendJson(403, """{"user_info":{"auth":0}}""")
        return false
    }

    private fun serve(exchange: HttpExchange, file: File, type: String) {
        if (file.isFile) exchange.send(200, file.readBytes(), type)
        else exchange.send(404, "not found".toByteArray(), "text/plain")
    }

    override fun close() = server.stop(0)
}
