/*
 * Runs the pairing flow against a stub panel and a local file server. The app shows a pending key,
 * the panel sends a playlist address for that key, and the app imports the list into PlaylistCache
 * and enables its sections. The rule chain starts TestName before TvRule, so TvRule's before hook
 * can seed state by method-name prefix: a cached import for relaunch tests, or a saved key that
 * another device already holds for the refusal test. Each test writes list.m3u into the served
 * folder, and both stubs are closed after every test.
 */
package com.example.alvoradatv

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.FileServer
import stubs.PairingPanel

/** A small playlist with live channels, movies and series episodes in several groups. */
internal fun sampleM3u(extraLive: Int = 0) = buildString {
    appendLine("#EXTM3U")
    // The seven fixed entries give two live, two movie and three series addresses, going by the
    // first path segment. Extra entries are live entries numbered from 101.
    val entries = listOf(
        "Notícias" to "live/u/p/1.ts", "Esportes" to "live/u/p/2.ts",
        "Ação" to "movie/u/p/10.mp4", "Drama" to "movie/u/p/11.mp4",
        "Suspense" to "series/u/p/20.mp4", "Suspense" to "series/u/p/21.mp4", "Comédia" to "series/u/p/22.mp4",
    ) + (1..extraLive).map { "Notícias" to "live/u/p/${100 + it}.ts" }
    // Names cover only the fixed seven entries. With extraLive = 3, indices 7 to 9 fall back to
    // Extra 7, Extra 8 and Extra 9.
    val names = listOf("Jornal", "Futebol", "Resgate", "O Rio", "Dark S01E01", "Dark S01E02", "Chaves 1x01")
    entries.forEachIndexed { i, (group, path) ->
        appendLine("#EXTINF:-1 group-title=\"$group\",${names.getOrElse(i) { "Extra $i" }}")
        appendLine("http://streams.example/$path")
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class PairingTest {
    private val panel = PairingPanel()
    /**
     * Each test instance gets a fresh temporary folder, which FileServer serves at files.base.
     */
    private val folder = Files.createTempDirectory("lists").toFile()
    private val files = FileServer(folder)
    private val list = File(folder, "list.m3u")
    /**
     * These are getters, so each use reads the application context current at that moment rather
     * than one captured at construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val preferences get() = app.getSharedPreferences("alvorada_device", Context.MODE_PRIVATE)

    private val testName = TestName()
    private val tv = TvRule(before = {
        when {
            // A relaunch: the catalog was imported from the file server in an earlier session.
            testName.methodName.startsWith("relaunch") -> {
                list.writeText(sampleM3u())
                // importFrom suspends, so runBlocking finishes the import before the hook returns.
                runBlocking { PlaylistCache(app.noBackupFilesDir).importFrom("${files.base}/list.m3u") {} }
            }
            // A key saved by an interrupted try, which another TV took meanwhile.
            testName.methodName.startsWith("panelRefuses") -> {
                // commit writes synchronously, so the key is stored before the panel registration
                // below.
                preferences.edit().putString("pending_key", "123456").commit()
                startAsAnotherDevice("123456")
            }
        }
    })
    private val compose get() = tv.compose

    /**
     * testName must be the outer rule so that methodName is already set when TvRule's before hook
     * reads it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(testName).around(tv)

    @After
    fun closeStubs() {
        files.close()
        panel.close()
    }


    @Test
    fun pairingImportsTheSentPlaylistAndEnablesTheSections() {
        list.writeText(sampleM3u())
        compose.onNodeWithText("Ajustes").performClick()
        // Opening Ajustes starts pairing and stores the key that is shown under pending_key.
        val key = preferences.getString("pending_key", null)!!
        compose.onNodeWithText(key).assertExists()
        // The send is retried until the panel answers 200 or 30 seconds pass.
        compose.waitUntil(30_000) { panel.send(key, "${files.base}/list.m3u").first == 200 }
        compose.waitForText("Concluído com Sucesso", substring = true)
        // The success text alone is not enough; the sections are checked only once the import
        // button is gone.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Importar lista").fetchSemanticsNodes().isEmpty() }
        listOf("TV ao vivo", "Filmes", "Séries", "Guias", "Favoritos").forEach {
            compose.onNodeWithText(it).assertIsEnabled()
        }
        assertEquals("imported", panel.acks.last().getString("result"))
        // The panel's last acknowledgement reports all seven channels of sampleM3u().
        assertEquals(7, panel.acks.last().getInt("channels"))
        val cache = PlaylistCache(app.noBackupFilesDir)
        // The counts follow ChannelKind.entries, which is LIVE, MOVIES and SERIES: 2, 2 and 3.
        assertEquals(listOf(2, 2, 3), ChannelKind.entries.map(cache::count))
    }

    @Test
    fun panelRefusesTheKeyShowsItsErrorAndFreesTheKeyForANewTry() {
        compose.onNodeWithText("Ajustes").performClick()
        compose.waitForText("Esta chave já está em uso por outro aparelho.", substring = true)
        // The refused key is removed, so the next try registers a new one.
        assertEquals(null, preferences.getString("pending_key", null))
        compose.onNodeWithText("Registrar código").performClick()
        compose.waitForText("Aguardando envio pelo painel.", substring = true)
        compose.onNodeWithText(preferences.getString("pending_key", null)!!).assertExists()
    }

    @Test
    fun relaunchRestoresTheCatalogAndRefreshReimportsFromTheSavedAddress() {
        // Filmes becomes enabled once the catalog cached by the before hook is loaded.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("Filmes").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Ajustes").performClick()
        // An HTML body makes the refresh fail, and the cached catalog must stay at seven channels.
        list.writeText("<html>manutenção</html>")
        compose.onNodeWithText("Atualizar lista agora").performClick()
        compose.waitForText("O endereço respondeu, mas o conteúdo não é uma lista M3U.", substring = true)
        val cache = PlaylistCache(app.noBackupFilesDir)
        assertEquals(7, cache.summary()!!.channelCount)
        // Three extra live entries make ten channels after a successful refresh.
        list.writeText(sampleM3u(extraLive = 3))
        compose.onNodeWithText("Atualizar lista agora").performClick()
        compose.waitForText("Concluído com Sucesso", substring = true)
        assertEquals(10, cache.summary()!!.channelCount)
        assertEquals("${files.base}/list.m3u", cache.sourceAddress())
    }

    /** Another TV registering [key] at the panel first, as DevicePairing does. */
    private fun startAsAnotherDevice(key: String) {
        // Registers key for device other-tv under its own bearer token. The panel must accept this
        // with 200, or the refusal test would have no conflict to show.
        val connection = URL("$PAIRING_PANEL_URL/api/tv/start").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer other")
        connection.outputStream.use { it.write("""{"deviceId":"other-tv","key":"$key"}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }
}
