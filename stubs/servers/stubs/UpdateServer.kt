/*
 * Stand-in for the update server (https://updates.example), which can't be had here. publish()
 * takes an APK file with the package name and version code it carries, computes its size and
 * SHA-256 once, and from then on serves /updates/latest.json for it and the file itself under
 * /downloads/. The file is read again at each download, so changing it after publishing gives a
 * download that no longer matches the manifest.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(private val server: HttpServer = sharedHttps) : AutoCloseable {
    @Volatile private var manifest: JSONObject? = null
    @Volatile private var apk: File? = null

    init {
        server.createContext("/updates/latest.json") { exchange ->
            val current = manifest
            if (current == null) exchange.sendJson(404, """{"error":"no release"}""")
            else exchange.sendJson(200, current.toString())
        }
        server.createContext("/downloads/") { exchange ->
            val file = apk
            if (file == null || exchange.requestURI.path != "/downloads/${file.name}") {
                exchange.send(404, "not found".toByteArray(), "text/plain")
            } else {
                exchange.send(200, file.readBytes(), "application/vnd.android.package-archive")
            }
        }
    }

    fun publish(file: File, packageName: String, versionCode: Long) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }
        apk = file
        manifest = JSONObject()
            .put("packageName", packageName)
            .put("versionCode", versionCode)
            .put("apkUrl", "https://updates.example/downloads/${file.name}")
            .put("sha256", sha256)
            .put("sizeBytes", file.length())
    }

    override fun close() {
        server.removeContext("/updates/latest.json")
        server.removeContext("/downloads/")
    }
}
