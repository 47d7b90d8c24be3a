/*
 * Starts the stand-in servers of stubs/ on this machine until the process is stopped:
 *   the pairing panel and the update server on 127.0.0.1:443 (https://pairing-panel.example,
 *   https://updates.example), and a plain file server for a folder on http://127.0.0.1:<port>/.
 * Arguments: <folder> <port> [<apk> <packageName> <versionCode>] to serve files and, optionally,
 * publish an APK as the newest release.
 */
package stubs

import java.io.File

fun main(args: Array<String>) {
    val panel = PairingPanel()
    val updates = UpdateServer()
    if (args.size >= 5) updates.publish(File(args[2]), args[3], args[4].toLong())
    val files = FileServer(File(args.getOrElse(0) { "." }), httpServer(args.getOrElse(1) { "8000" }.toInt()))
    println("pairing panel: https://pairing-panel.example/api/tv/ (operator: POST /api/panel/send)")
    println("update server: https://updates.example/updates/latest.json")
    println("files: ${files.base}/")
    Runtime.getRuntime().addShutdownHook(Thread { panel.close(); updates.close(); files.close() })
    Thread.currentThread().join()
}
