package com.example.alvoradatv

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

// URL do painel de pareamento do aparelho.
const val PAIRING_PANEL_URL = "https://pairing-panel.example"


/*
 * Pairs this device with a remote panel and imports the playlist the panel sends. receive first
 * posts a start request with the device id and key. It then polls every 2.5 seconds until a
 * response carries a playlist object, downloads it through the cache and reports the outcome with
 * an ack. Every call goes through request, which posts JSON with the bearer token and maps HTTP
 * failures to exceptions. requestWithReconnect retries only network-level failures, so receive
 * loops until it returns, throws or is cancelled.
 */
// Registra o dispositivo no painel e aguarda, por polling, a lista enviada para importá-la.
class DevicePairing(private val deviceId: String, private val token: String) {

    suspend fun receive(
        key: String,
        onStatus: (String) -> Unit,
        cache: PlaylistCache,
        onImporting: () -> Unit,
        onProgress: (Int?) -> Unit
    ): PairedPlaylist {
        // The key is sent only with start; later polls identify the device by its id alone.
        val startPayload = JSONObject()
            .put("deviceId", deviceId)
            .put("key", key)

        requestWithReconnect("start", startPayload, onStatus)
        onStatus("Aguardando envio pelo painel.")

        val pollPayload = JSONObject().put("deviceId", deviceId)

        while (true) {
            val response = requestWithReconnect("poll", pollPayload, onStatus)
            // A response without a playlist object means nothing has been sent yet, so the loop
            // waits and polls again.
            val playlist = response.optJSONObject("playlist")
            if (playlist == null) {
                onStatus("Aguardando envio pelo painel.")
                delay(2_500)
                continue
            }

            onImporting()
            onStatus("Lista recebida. Carregando catálogo…")
            val playlistUrl = playlist.optString("url")
            val summary = try {
                cache.importFrom(playlistUrl, onProgress)
            } catch (error: IOException) {
                acknowledge(pollPayload, "failed")
                if (error is PlaylistImportException) throw error
                throw PlaylistImportException("A TV recebeu a URL, mas não conseguiu baixar a lista.")
            }
            // The poll payload is reused as the ack body, so the imported ack carries deviceId,
            // the byte count when known and the channel count.
            summary.bytesRead?.let { pollPayload.put("bytes", it) }
            pollPayload.put("channels", summary.channelCount)
            acknowledge(pollPayload, "imported")
            // optString gives an empty string for a missing epgUrl, which is turned into null
            // here.
            val epgUrl = playlist.optString("epgUrl").ifBlank { null }
            return PairedPlaylist(summary, epgUrl, playlistUrl)
        }
    }

    // Durante instabilidade de rede, continua tentando reconectar até um cancelamento externo.
    private suspend fun requestWithReconnect(
        action: String,
        payload: JSONObject,
        onStatus: (String) -> Unit
    ): JSONObject {
        while (true) {
            try {
                return request(action, payload)
            } catch (error: PlaylistImportException) {
                // Errors the panel reported in its reply are rethrown at once instead of being
                // retried.
                throw error
            } catch (_: IOException) {
                onStatus("Sem conexão com o painel. Tentando reconectar…")
                delay(3_000)
            }
        }
    }

    // Envia a confirmação ao painel; falhas de rede são ignoradas.
    private suspend fun acknowledge(payload: JSONObject, result: String) {
        try {
            // put adds result to the caller's object itself, so that object goes out with this
            // field.
            request("ack", payload.put("result", result))
        } catch (_: IOException) {
        }
    }

    private suspend fun request(action: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("$PAIRING_PANEL_URL/api/tv/$action").openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Server errors count as a network failure, so requestWithReconnect keeps retrying,
            // for example on HTTP 503 every 3 seconds.
            if (status in 500..599) {
                throw IOException("Painel indisponível (HTTP $status).")
            }
            // For other statuses the error body is still read, because a 4xx reply carries the
            // panel's error text as JSON.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }
                ?: throw IOException("Sem resposta do painel.")
            val response = try {
                JSONObject(body)
            } catch (error: JSONException) {
                throw IOException("Resposta inválida do painel.", error)
            }
            // For example, HTTP 403 with an error field becomes a PlaylistImportException with
            // that text, which ends receive without a retry. A missing error field falls back to
            // the default message.
            if (status !in 200..299) {
                val message = response.optString("error", "Não foi possível acessar o painel.")
                throw PlaylistImportException(message)
            }
            response
        } finally {
            // Disconnect runs on every path, including thrown errors.
            connection.disconnect()
        }
    }
}
