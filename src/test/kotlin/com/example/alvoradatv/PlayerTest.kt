/*
 * Opens movies from the shared catalog fixture in the in-app player and drives its overlay with
 * clicks and key events under Robolectric's clock. One test plays, pauses, seeks, switches
 * subtitle and audio tracks, lets the overlay hide and returns to the grid cell that was opened.
 * The other starts from a stream that fails, repairs the fixture and retries.
 */
package com.example.alvoradatv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class PlayerTest : MovieCatalogTest() {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun overlayPlaysPausesSeeksSwitchesTracksHidesAndGoesBack() {
        tv.openMovies()
        compose.onNode(button("Interestelar")).performClick()
        compose.waitFor("Pausar")
        compose.waitFor("00:30")
        click("Pausar")
        compose.waitFor("Reproduzir")
        click("Avançar 10s")
        // Position labels are matched by prefix: 00:1 after the forward seek and 00:0 after the
        // backward one.
        compose.waitFor(hasText("00:1", substring = true))
        click("Voltar 10s")
        compose.waitFor(hasText("00:0", substring = true))
        click("Reproduzir")
        compose.waitFor("Pausar")

        click("Legendas")
        // Choosing the Portuguese subtitle shows its cue, Olá, and Desativar below removes it.
        click("Portuguese")
        compose.waitFor("Olá")
        tv.shot("player-overlay")
        click("Legendas")
        compose.onNodeWithText("Desativar").performClick()
        compose.waitFor("Olá", present = false)
        click("Áudio")
        compose.onNodeWithText("Fechar").assertExists()
        // Picking a track closes the audio dialog.
        click("English")
        compose.waitFor("Fechar", present = false)

        // Five quiet seconds hide the overlay; the centre key brings it back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        // The six seconds advanced above pass the five-second idle limit, so the controls are gone
        // until the centre key is pressed.
        compose.waitFor("Voltar 10s", present = false)
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        compose.waitFor("Voltar 10s")
        tv.pressBack()
        // Back leaves the player with focus on the movie that was opened.
        tv.waitFocused("Interestelar")
    }

    @Test
    fun anErrorOffersARetryThatPlaysOnceTheStreamWorks() {
        tv.openMovies()
        compose.onNode(button("Central do Brasil 1998")).performClick()
        compose.waitFor("Não foi possível reproduzir o vídeo.")
        tv.shot("player-error")
        // repair makes the failing stream play, so Tentar novamente can succeed.
        catalog.repair()
        click("Tentar novamente")
        compose.waitFor("Pausar")
        compose.onNodeWithText("Não foi possível reproduzir o vídeo.").assertDoesNotExist()
        click("Voltar")
        compose.waitFor(button("Central do Brasil 1998"))
    }
}
