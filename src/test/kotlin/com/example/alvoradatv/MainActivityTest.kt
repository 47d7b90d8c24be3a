package com.example.alvoradatv

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class MainActivityTest {
    @get:Rule
    val tv = TvRule()
    private val compose get() = tv.compose

    @Test
    fun launchShowsTheMenuWithSectionsDisabledUntilAPlaylistExists() {
        compose.onNodeWithText("Abra Ajustes para enviar a lista.").assertExists()
        compose.onNodeWithText("Ajustes").assertIsFocused()
        listOf("TV ao vivo", "Filmes", "Séries", "Guias", "Favoritos").forEach {
            compose.onNodeWithText(it).assertIsNotEnabled()
        }
    }

    @Test
    fun aReadyMenuWithNoCurrentSectionFocusesSettings() {
        compose.runOnUiThread { compose.activity.setContent { MainMenuScreen(true, false, "", {}, {}, currentSection = null) } }
        compose.onNodeWithText("Ajustes").assertIsFocused()
    }
}
