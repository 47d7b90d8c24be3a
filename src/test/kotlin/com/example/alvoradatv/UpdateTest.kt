/*
 * Tests the in-app update flow. It covers the manifest checks, the offer row in Ajustes, the
 * detour to the unknown-sources setting, the download into a PackageInstaller session, the
 * rejection of downloads that differ from the manifest, and installer status shown as a toast.
 * RecordingSession replaces Robolectric's session to capture the written bytes and the status
 * receiver. The test can then play the installer by sending status intents itself. UpdateServer
 * publishes a whole release, while Manifests puts the test's own handler on the shared HTTPS
 * server so any manifest text can be served.
 */
package com.example.alvoradatv

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer
import stubs.sendJson
import stubs.sharedHttps

/**
 * The row text when a newer release is offered.
 */
private const val OFFER = "Versão APK - 1.0 - Atualização disponível"
private const val UNAVAILABLE = "Verificação de atualização indisponível."
private const val MISMATCH = "Falha na verificação do APK baixado."

/**
 * Keeps what the app writes into a PackageInstaller session and the status receiver it commits
 * to; Robolectric's own session drops the bytes and answers the commit at once with no status.
 */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * openWrite returns this same stream on every call, so all writes accumulate in one buffer.
     */
    val written = ByteArrayOutputStream()
    /**
     * Stays null until the app commits the session.
     */
    var committedTo: IntentSender? = null

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // No status is sent here; the test later sends each status through this receiver.
        committedTo = statusReceiver
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN, shadows = [RecordingSession::class])
class UpdateTest {
    @get:Rule
    val tv = TvRule()

    @get:Rule
    val temp = TemporaryFolder()
    private val compose get() = tv.compose
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val installer get() = app.packageManager.packageInstaller
    /**
     * The seed of 11 gives the same bytes every run, and the 150,000 bytes match sizeBytes in
     * manifest().
     */
    private val apkBytes = Random(11).nextBytes(150_000)

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unlike waitFor, this checks once without waiting.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The APK is published as version code 2. The file is returned so a test can overwrite its
     * bytes later.
     */
    private fun published(updates: UpdateServer) = temp.newFile("alvorada-2.apk").apply {
        writeBytes(apkBytes)
        updates.publish(this, app.packageName, 2)
    }

    @Test
    fun offeredUpdateIsDownloadedIntoACommittedSessionWhoseStatusReachesTheReceiver() = UpdateServer().use { updates ->
        published(updates)
        // Opening Ajustes starts the update check that shows the offer row.
        compose.onNodeWithText("Ajustes").performClick()
        waitFor(OFFER)

        // Until installs may be requested, the press leads to the system setting that allows them.
        compose.onNodeWithText(OFFER).performClick()
        waitFor("Autorize a instalação e selecione a atualização novamente.")
        // nextStartedActivity takes the intent the app launched. No session exists yet because the
        // permission came first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(installer.allSessions.isEmpty())

        // Installs are now allowed, so the same press proceeds to download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText(OFFER).performClick()
        waitFor("Confirme a instalação quando o Android solicitar.")
        // Exactly one session is expected, and it is owned by the app's package.
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // Reopening the session gives access to its shadow, which holds the downloaded bytes.
        val recorded = Shadow.extract<RecordingSession>(installer.openSession(session.sessionId))
        assertArrayEquals(apkBytes, recorded.written.toByteArray())

        // The installer answers through the committed receiver: first it asks for the user's
        // confirmation, then it reports the installation.
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val status = recorded.committedTo!!
        // PENDING_USER_ACTION carries the confirmation intent the app is expected to launch.
        status.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmation), null, null)
        // The broadcast is delivered on the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // The app starts exactly the confirmation intent it was handed.
        assertEquals(confirmation.action, shadowOf(app).nextStartedActivity.action)
        status.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Atualização instalada.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installerFailureIsShownWithTheInstallersMessage() {
        // The status goes straight to UpdateInstallReceiver with no session, as the installer
        // would send a failure.
        app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"),
        )
        // Running the main looper delivers the broadcast and shows the toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Falha na instalação da atualização. INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast())
    }

    /** A manifest handler of the test's own on the update host, counting the requests it answers. */
    private class Manifests : AutoCloseable {
        /**
         * Incremented on server threads and read by the test thread, hence atomic.
         */
        val served = AtomicInteger()
        /**
         * Written by the test thread and read by the server thread.
         */
        @Volatile var text = ""

        init {
            // Each request counts and gets the current text with status 200.
            sharedHttps.createContext("/updates/latest.json") { served.incrementAndGet(); it.sendJson(200, text) }
        }

        /**
         * Removing the context frees the path for the next test on the shared server.
         */
        override fun close() = sharedHttps.removeContext("/updates/latest.json")
    }

    /**
     * The sha256 is 64 lowercase hex digits, a digest's length. These manifest tests never
     * download, so no APK has to match it.
     */
    private fun manifest(versionCode: Long = 2) = JSONObject()
        .put("packageName", app.packageName)
        .put("versionCode", versionCode)
        .put("apkUrl", "https://updates.example/downloads/alvorada-2.apk")
        .put("sha256", "ab".repeat(32))
        .put("sizeBytes", 150_000)

    /** Opens Ajustes with [manifest] served; returns once the row has read it and left ApkUpdate.kt. */
    private fun openSettingsServing(manifests: Manifests, manifest: String) {
        manifests.text = manifest
        // The count before opening lets the wait require a request made by this opening.
        val before = manifests.served.get()
        compose.onNodeWithText("Ajustes").performClick()
        // shown() lets the main looper run (waitUntil alone does not), where the row's check resumes.
        compose.waitUntil(20_000) {
            // The wait ends when the dialog shows, the handler has answered anew, and no thread is
            // still running code in ApkUpdateKt, so the check has finished.
            shown("Importar lista") && manifests.served.get() > before && Thread.getAllStackTraces().values.none { stack ->
                stack.any { it.className.startsWith("com.example.alvoradatv.ApkUpdateKt") }
            }
        }
        // Lets the UI apply the result of the check before the assertions.
        compose.waitForIdle()
    }

    /** Closes the dialog and waits until it is gone, so the next opening checks anew. */
    private fun closeSettings() {
        // "✕" closes the dialog.
        compose.onNodeWithText("✕").performClick()
        compose.waitUntil(5_000) { !shown("Importar lista") }
    }

    @Test
    fun sameOrOlderVersionGivesNoOffer() = Manifests().use { manifests ->
        for (versionCode in listOf(1L, 0L)) {
            openSettingsServing(manifests, manifest(versionCode).toString())
            // The version row stays without the offer and without the unavailable message.
            assertTrue(shown("Versão APK - 1.0") && !shown(OFFER) && !shown(UNAVAILABLE))
            closeSettings()
        }
    }

    @Test
    fun manifestsBreakingARuleAreRejected() = Manifests().use { manifests ->
        val rejected = listOf(
            manifest().put("packageName", "com.example.other").toString(),
            manifest().put("sha256", "AB".repeat(32)).toString(),
            manifest().put("apkUrl", "https://mirror.example/downloads/alvorada-2.apk").toString(),
            // valid within the app's 8 KB read, but longer than that
            manifest().toString() + " ".repeat(8192),
        )
        // Each manifest breaks one rule: another package, uppercase hex, another host, or text
        // longer than 8 KB.
        for (manifest in rejected) {
            // Every manifest is served through a fresh opening, so each one is checked on its own.
            openSettingsServing(manifests, manifest)
            waitFor(UNAVAILABLE)
            assertTrue(!shown(OFFER))
            closeSettings()
        }
    }

    @Test
    fun downloadThatDiffersFromTheManifestIsAbandoned() = UpdateServer().use { updates ->
        val apk = published(updates)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Ajustes").performClick()
        waitFor(OFFER)
        // The changed byte at 70,000 and the one missing byte both end in the mismatch message;
        // the extra byte ends in the download-failure message.
        val served = listOf(
            apkBytes.copyOf().also { it[70_000] = (it[70_000] + 1).toByte() } to MISMATCH,
            apkBytes.copyOf(apkBytes.size - 1) to MISMATCH,
            apkBytes + 0.toByte() to "Não foi possível baixar a atualização. Tente novamente.",
        )
        // After every rejected download no installer session may remain.
        for ((bytes, message) in served) {
            apk.writeBytes(bytes)
            compose.onNodeWithText(OFFER).performClick()
            waitFor(message)
            assertTrue(installer.allSessions.isEmpty())
        }
    }
}
