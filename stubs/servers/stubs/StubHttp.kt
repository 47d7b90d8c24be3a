/*
 * Shared plumbing of the stand-in servers in stubs/: the servers the app calls can't be had here,
 * so each stub is a small working replacement on this machine. HTTPS stubs listen on 127.0.0.1:443
 * with the certificate that build/android-prepare.sh makes; the JVM reaches them under the app's own
 * host names through -Djdk.net.hosts.file and trusts them through -Djavax.net.ssl.trustStore.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Where the build leaves the stubs' key store (see build/android-prepare.sh). */
val stubKeyStore: File
    get() = File(System.getProperty("stubs.keystore", "target/stub-tls.jks"))

/** The HTTPS server on 127.0.0.1:443 that the HTTPS stubs add their paths to, started once. */
val sharedHttps: HttpsServer by lazy { httpsServer().also { it.start() } }

/** An HTTPS server on the stubs' address (127.0.0.1 unless -Dstubs.address says) and [port]. */
fun httpsServer(port: Int = 443): HttpsServer {
    val keys = KeyStore.getInstance("JKS")
    FileInputStream(stubKeyStore).use { keys.load(it, "changeit".toCharArray()) }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    managers.init(keys, "changeit".toCharArray())
    val tls = SSLContext.getInstance("TLS")
    tls.init(managers.keyManagers, null, null)
    val address = System.getProperty("stubs.address", "127.0.0.1")
    return HttpsServer.create(InetSocketAddress(address, port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
    }
}

/** A plain HTTP server on 127.0.0.1; port 0 picks a free one. */
fun httpServer(port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
    }

fun HttpExchange.send(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (requestMethod == "HEAD") -1 else body.size.toLong())
    if (requestMethod != "HEAD") responseBody.use { it.write(body) } else close()
}

fun HttpExchange.sendJson(status: Int, json: String) =
    send(status, json.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

fun HttpExchange.queryParameters(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to
            URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** Serves the files below [root] as they are, 404 for anything else. */
fun fileHandler(root: File, prefix: String = "/"): HttpHandler = HttpHandler { exchange ->
    val name = exchange.requestURI.path.removePrefix(prefix)
    val file = File(root, name).canonicalFile
    if (!file.path.startsWith(root.canonicalPath) || !file.isFile) {
        exchange.send(404, "not found".toByteArray(), "text/plain")
    } else {
        exchange.send(200, file.readBytes(), contentType(file.name))
    }
}

private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "m3u", "m3u8" -> "audio/x-mpegurl"
    "xml" -> "application/xml"
    "gz" -> "application/gzip"
    "json" -> "application/json"
    "apk" -> "application/vnd.android.package-archive"
    "png" -> "image/png"
    "html" -> "text/html"
    else -> "application/octet-stream"
}
