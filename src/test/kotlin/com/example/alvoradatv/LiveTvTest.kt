package com.example.alvoradatv

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.FileServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class LiveTvTest {
    private val temp = TemporaryFolder()
    private val files by lazy { FileServer(temp.root) }
    private val now = System.currentTimeMillis()

    /** Two news channels (one with a guide id), then 55 sports channels: two pages. */
    private val m3u = buildString {
        append("#EXTM3U\n#EXTINF:-1 tvg-id=\"jornal.br\" group-title=\"Notícias\",Jornal 24h\nhttp://streams.example/live/u/p/1.ts\n")
        append("#EXTINF:-1 group-title=\"Notícias\",Canal Rural\nhttp://streams.example/live/u/p/2.ts\n")
        (1..55).forEach { append("#EXTINF:-1 group-title=\"Esportes\",Esporte $it\nhttp://streams.example/live/u/p/${100 + it}.ts\n") }
    }

    private val tv = TvRule(before = {
        importCatalog(m3u)
        File(temp.root, "guide.xml").writeText(xmltv(mapOf("jornal.br" to "Jornal"),
            listOf(Show("jornal.br", "Edição da Manhã", now - 20 * MINUTE, now + 40 * MINUTE))))
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("alvorada_device", Context.MODE_PRIVATE)
            .edit().putString("epg_url", "${files.base}/guide.xml").commit()
    })
    private val compose get() = tv.compose

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(temp).around(tv)

    @After
    fun closeFiles() = files.close()


    private fun row(name: String) = compose.onNode(hasText(name) and hasClickAction())

    private fun openLiveTv() {
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("TV ao vivo").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("TV ao vivo").performClick()
        compose.waitForText("Selecione uma categoria.")
        // The categories load after the screen shows.
        compose.waitForText("Esportes")
    }

    @Test
    fun aCategoryListsItsChannelsTheFocusedOneShowsItsGuideAndAClickPlaysIt() {
        openLiveTv()
        row("Notícias").performClick()
        compose.waitForText("Jornal 24h")
        row("Jornal 24h").requestFocus()
        compose.waitForText("Edição da Manhã")
        row("Jornal 24h").performClick()
        compose.waitForText("Voltar")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Edição da Manhã")
        row("Jornal 24h").assertIsFocused()
        compose.onNodeWithText("Abrir guia completo").performClick()
        compose.waitForText("+ 30 min")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aBigCategoryPagesFiftyChannelsAtATimeAndItsBadgeFollowsThePage() {
        openLiveTv()
        row("Esportes").assert(hasText("2"))
        row("Esportes").performClick()
        compose.waitForText("Página 1 de 2")
        row("Esportes").assert(hasText("1"))
        compose.onNodeWithText("‹ Anterior").assertIsNotEnabled()
        // Pressed with the remote: the focus the button had goes to the new page's first row.
        compose.onNodeWithText("Próxima ›").requestFocus().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitForText("Página 2 de 2")
        row("Esporte 51").assertIsFocused()
        row("Esporte 55").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Esporte 1").fetchSemanticsNodes().size)
        row("Esportes").assert(hasText("2"))
        compose.onNodeWithText("Próxima ›").assertIsNotEnabled()
        compose.onNodeWithText("‹ Anterior").performClick()
        compose.waitForText("Esporte 1")
    }

    @Test
    fun searchLooksThroughEveryCategoryAndTakesAtMostOneHundredCharacters() {
        openLiveTv()
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("porte 5")
        compose.waitForText("Esporte 55")
        row("Esporte 5").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Esporte 4").fetchSemanticsNodes().size)
        search.performTextReplacement("Sem sinal")
        compose.waitForText("Nenhum canal encontrado.")
        search.performTextReplacement("x".repeat(150))
        val typed = search.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals(100, typed.length)
    }
}
