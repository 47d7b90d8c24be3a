/*
 * Checks a remote JSON manifest for a newer build of the running app and, when one exists, shows a
 * TV button that downloads and installs it through a PackageInstaller session. ApkVersionRow reads
 * the installed package info and runs checkRelease, which uses withHttps and readManifest to
 * return an UpdateRelease or null. A button press first makes sure the app may request installs,
 * then runs installRelease in the composition's coroutine scope. installRelease streams the APK
 * into the session while hashing it, and commits only when both size and SHA-256 match. Shared
 * Compose state holds the release, the in-progress flag and the status text shown below the row.
 */
package com.example.alvoradatv

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val UPDATE_MANIFEST =
    "https://updates.example/updates/latest.json"

/**
 * On API 28+ this returns the full 64-bit version code; older releases only expose the int
 * versionCode, which is widened so comparisons against the manifest's Long behave the same.
 */
private fun PackageInfo.apkVersionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION") versionCode.toLong()
    }

/**
 * Accepts only an https URL on the update host's default port, with no user info, query or
 * fragment, a path already in normal form, and a path under /downloads/ ending in .apk. For
 * example, /downloads/../x.apk fails because normalize() changes it, and port 8443 fails the port
 * check.
 */
private fun URI.isFirstPartyDownload() =
    scheme == "https" &&
        host == URI("https://updates.example").host &&
        (port == -1 || port == 443) &&
        rawUserInfo == null &&
        rawQuery == null &&
        rawFragment == null &&
        normalize() == this &&
        path.startsWith("/downloads/") &&
        path.endsWith(".apk")

/**
 * Applies timeouts and settings, then hands the connection to read only after a 200 response; any
 * other status throws IOException. The connection is disconnected in every case, so read must
 * finish with the stream before returning.
 */
private fun <T> withHttps(url: URI, read: (HttpURLConnection) -> T): T {
    val connection = url.toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 25_000
        // Redirects are not followed, so a 3xx response fails the status check instead of leading
        // away from the URL that was validated.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // Requesting identity encoding keeps the byte count of the body equal to the declared APK
        // size.
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Servidor de atualizações indisponível.")
        }
        return read(connection)
    } finally {
        connection.disconnect()
    }
}

/**
 * Lowercase hex only, because installRelease compares it against its own lowercase "%02x" output.
 */
private val checksumPattern = Regex("[0-9a-f]{64}")

private fun readManifest(
    connection: HttpURLConnection,
    packageName: String,
    installed: Long,
): UpdateRelease? {
    // A single read may return fewer bytes than requested, so the loop keeps filling the 8 KB
    // buffer until end of stream or until the buffer is full.
    val text = connection.inputStream.use { input ->
        val buffer = ByteArray(8192)
        var total = 0
        while (total < buffer.size) {
            val read = input.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        // A manifest that fills the whole buffer is treated as oversized.
        if (total == buffer.size) throw IOException("Manifesto de atualização inválido.")
        String(buffer, 0, total, Charsets.UTF_8)
    }
    // Malformed JSON or a missing field makes JSONObject or its getters throw. The exception
    // leaves checkRelease and is reported by ApkVersionRow as an unavailable check.
    val manifest = JSONObject(text)
    if (manifest.getString("packageName") != packageName) {
        throw IOException("Aplicativo incorreto.")
    }
    val available = manifest.getLong("versionCode")
    // An equal or older version means there is no update. For example, installed 42 with manifest
    // 42 returns null.
    if (available <= installed) return null
    val url = URI(manifest.getString("apkUrl"))
    val sha256 = manifest.getString("sha256")
    val size = manifest.getLong("sizeBytes")
    // The size must be positive because it is both the session size and the upper bound on
    // downloaded bytes.
    if (!url.isFirstPartyDownload() || !sha256.matches(checksumPattern) || size <= 0) {
        throw IOException("Dados do APK inválidos.")
    }
    return UpdateRelease(url = url, size = size, sha256 = sha256)
}

/**
 * The blocking network read runs on the IO dispatcher rather than on the composition's main-thread
 * coroutine.
 */
private suspend fun checkRelease(packageName: String, installed: Long): UpdateRelease? =
    withContext(Dispatchers.IO) {
        withHttps(URI(UPDATE_MANIFEST)) { readManifest(it, packageName, installed) }
    }

internal suspend fun installRelease(context: Context, release: UpdateRelease) {
    withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        // A full-install session is tied to this app's package name, so the committed APK is
        // expected to be an update of this same app.
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        )
        params.setAppPackageName(context.packageName)
        params.setSize(release.size)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ user action is always required, so committing leads to a confirmation
            // prompt rather than a silent update.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        // From here on a session exists; the catch below abandons it on any failure, including
        // cancellation.
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                var downloaded = 0L
                val digest = MessageDigest.getInstance("SHA-256")
                withHttps(release.url) { connection ->
                    connection.inputStream.use { input ->
                        session.openWrite("base.apk", 0, release.size).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Cancellation is checked before each chunk so a cancelled job
                                // stops downloading. The resulting CancellationException reaches
                                // the catch, which abandons the session.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                downloaded += read
                                // The download fails as soon as the byte count passes the declared
                                // size, before the extra bytes are written.
                                if (downloaded > release.size) {
                                    throw IOException("Tamanho do APK inválido.")
                                }
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                            }
                            // Flushes the written bytes to storage before the stream closes and
                            // the session is committed.
                            session.fsync(output)
                        }
                    }
                }
                // Turns the 32-byte digest into 64 lowercase hex characters, the same form that
                // checksumPattern enforces.
                val checksum = digest.digest().joinToString("") { "%02x".format(it) }
                // A short download fails here as well; size and checksum must both match before
                // committing.
                if (downloaded != release.size || checksum != release.sha256) {
                    throw IOException("Falha na verificação do APK baixado.")
                }
                // A final cancellation check ensures a cancelled job never commits the session.
                ensureActive()
                val receiver = Intent(context, UpdateInstallReceiver::class.java)
                val mutable =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                // Using sessionId as the request code gives each session its own PendingIntent.
                // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the
                // broadcast.
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    receiver,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                )
                session.commit(pending.intentSender)
            }
        } catch (error: Exception) {
            // Any failure from abandoning the session is ignored, so the original error is the one
            // rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw error
        }
    }
}

internal fun showUpdateMessage(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

@Composable
fun ApkVersionRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Package info is read once per Context. The same object keys the LaunchedEffect, so the check
    // runs once rather than on every recomposition.
    val installed = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
    val versionName = installed.versionName.orEmpty()
    val title = "Versão APK - $versionName"
    var release by remember { mutableStateOf<UpdateRelease?>(null) }
    var status by remember { mutableStateOf("") }
    var installing by remember { mutableStateOf(false) }

    LaunchedEffect(installed) {
        try {
            release = checkRelease(context.packageName, installed.apkVersionCode())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            status = "Verificação de atualização indisponível."
        }
    }

    // A local copy of the delegated state allows the smart cast to non-null that installRelease
    // needs inside onClick.
    val available = release
    if (available == null) {
        Text(title, fontSize = 16.sp, color = Color(0xFFB8CBE2))
    } else {
        Button(
            enabled = !installing,
            onClick = {
                val canInstall =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        context.packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    try {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                        status = "Autorize a instalação e selecione a atualização novamente."
                    } catch (_: ActivityNotFoundException) {
                        status = "Este aparelho não oferece a permissão de instalação neste menu."
                    }
                } else {
                    // The button stays disabled until finally resets this flag, so repeated
                    // presses cannot start parallel sessions.
                    installing = true
                    status = "Baixando atualização…"
                    scope.launch {
                        try {
                            installRelease(context, available)
                            status = "Confirme a instalação quando o Android solicitar."
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: IOException) {
                            // Only the checksum-failure message is shown as is. Other IO errors,
                            // such as a bad status or an oversized download, get a generic retry
                            // text.
                            status = error.message
                                ?.takeIf { it == "Falha na verificação do APK baixado." }
                                ?: "Não foi possível baixar a atualização. Tente novamente."
                        } catch (_: Exception) {
                            // Non-IO failures, for example from the PackageInstaller calls, are
                            // reported as an inability to start the installation.
                            status = "Não foi possível iniciar a instalação."
                        } finally {
                            installing = false
                        }
                    }
                }
            },
        ) {
            Text("$title - Atualização disponível")
        }
    }
    // The status line appears only after some step has set text, below either the plain title or
    // the button.
    if (status.isNotEmpty()) {
        Text(status, fontSize = 14.sp, color = Color(0xFFB8CBE2))
    }
}
