package com.example.alvoradatv

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.FileServer
import stubs.PairingPanel

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class GuideTest {
    private val temp = TemporaryFolder()
    private val folder by lazy { temp.root }
    private val files by lazy { FileServer(folder) }
    private val panel = PairingPanel()
    private val preferences get() =
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("alvorada_device", Context.MODE_PRIVATE)
    private val now = System.currentTimeMillis()
    private val slot = 30 * MINUTE
    private val m3u = "#EXTM3U\n#EXTINF:-1 tvg-id=\"c1\" group-title=\"Notícias\",Canal 1\nhttp://streams.example/live/u/p/1.ts\n"

    private val testName = TestName()
    private val tv = TvRule(before = {
        if (!testName.methodName.startsWith("pairing")) {
            importCatalog(m3u)
            preferences.edit().putString("epg_url", "${files.base}/guide.xml").commit()
            File(folder, "guide.xml").writeText(if (testName.methodName.contains("Html")) html else guide())
        }
    })
    private val compose get() = tv.compose

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(temp).around(testName).around(tv)

    @After
    fun closeStubs() {
        files.close()
        panel.close()
    }


    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Opens "Guias" once the restored catalog has enabled it. */
    private fun openGuide() {
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("Guias").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Guias").performClick()
    }

    private val html = "<html><head><title>Login</title></head><body>Entre</body></html>"

    // Starts after the first window (which ends two slots after the current one) is over.
    private val later = (now / slot) * slot + 125 * MINUTE

    /** 25 channels with a programme on air each, and one on channel 1 that airs later. */
    private fun guide(): String {
        val ids = (1..25).map { "c$it" }
        return xmltv(ids.associateWith { "Canal ${it.drop(1)}" },
            ids.map { Show(it, "Ao vivo ${it.drop(1)}", now - 20 * MINUTE, now + 40 * MINUTE) } +
                Show("c1", "Mais tarde", later, later + 60 * MINUTE))
    }

    @Test
    fun pairingBringsTheGuideAddressAndGuiasShowsTheCurrentProgrammes() {
        File(folder, "list.m3u").writeText(m3u)
        File(folder, "guide.xml.gz").writeBytes(gzip(xmltv(mapOf("c1" to "Canal 1", "c2" to "Canal 2"), listOf(
            Show("c1", "Jornal da Manhã", now - 20 * MINUTE, now + 40 * MINUTE),
            Show("c2", "Desenhos", now - 10 * MINUTE, now + 50 * MINUTE),
        ))))
        compose.onNodeWithText("Ajustes").performClick()
        val key = preferences.getString("pending_key", null)!!
        compose.waitUntil(30_000) {
            panel.send(key, "${files.base}/list.m3u", "${files.base}/guide.xml.gz").first == 200
        }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Importar lista").fetchSemanticsNodes().isEmpty() }
        assertEquals("${files.base}/guide.xml.gz", preferences.getString("epg_url", null))
        compose.onNodeWithText("Guias").performClick()
        compose.waitForText("Jornal da Manhã", substring = true)
        compose.onNodeWithText("Canal 2").assertExists()
        compose.onNodeWithText("Desenhos", substring = true).requestFocus()
        val hour = SimpleDateFormat("HH:mm", Locale.ROOT)
        compose.waitForText("Canal 2  ·  ${hour.format(Date(now - 10 * MINUTE))}–${hour.format(Date(now + 50 * MINUTE))}  Desenhos", substring = true)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theWindowShiftsByHalfHoursAndChannelsPageByTwentyFour() {
        openGuide()
        compose.waitForText("Ao vivo 1", substring = true)
        assertEquals(0, count("Mais tarde"))
        compose.onNodeWithText("+ 30 min").performClick()
        compose.waitForText("Mais tarde", substring = true)
        compose.onNodeWithText("Agora").performClick()
        compose.waitUntil(30_000) { count("Mais tarde") == 0 && count("Ao vivo 1") == 1 }
        compose.onNodeWithText("Canais anteriores").assertIsNotEnabled()
        // Pressed with the remote: the button leaves while the page loads, and the focus stays in the guide.
        compose.onNodeWithText("Mais canais").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForText("Canal 25", substring = true)
        compose.onNodeWithText("Agora").assertIsFocused()
        compose.onNodeWithText("Página 2").assertExists()
        compose.onNodeWithText("Mais canais").assertIsNotEnabled()
        compose.onNodeWithText("Canais anteriores").assertIsEnabled().performClick()
        compose.waitForText("Canal 1", substring = true)
    }

    @Test
    fun aGuideAddressAnsweringHtmlShowsWhyAndAtualizarLoadsItOnceFixed() {
        openGuide()
        compose.waitForText("O endereço do guia precisa entregar um arquivo XMLTV.", substring = true)
        File(folder, "guide.xml").writeText(guide())
        compose.onNodeWithText("Atualizar").performClick()
        compose.waitForText("Ao vivo 1", substring = true)
    }
}
