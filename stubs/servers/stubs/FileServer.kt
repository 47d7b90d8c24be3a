/*
 * A plain local HTTP file server for what the app downloads as files (M3U playlists, XMLTV guides
 * plain or gzip, logos): http://127.0.0.1:<port>/<name> serves <folder>/<name>.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File

class FileServer(root: File, private val server: HttpServer = httpServer()) : AutoCloseable {
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", fileHandler(root))
        server.start()
    }

    override fun close() = server.stop(0)
}
