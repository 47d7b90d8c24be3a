/*
 * Drives the movie section through the shared catalog fixture on a TV-sized Robolectric screen.
 * Each test starts with tv.openMovies() and then acts only through Compose semantics and key
 * events. The first test walks the category buttons, D-pad focus, paging, a category switch and
 * search, and checks that the details panel follows the movie that holds focus. The second follows
 * the trailer button to an outside ACTION_VIEW intent, then to the message shown when no app can
 * take it, and then to the in-app player for an HLS trailer.
 */
package com.example.alvoradatv

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class MoviesTest : MovieCatalogTest() {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun browsesCategoriesPagesAndSearchWithTheFocusedMoviesDetails() {
        tv.openMovies()
        // Every category button must be composed before focus and details are checked.
        listOf("Todos os filmes", "Ficção", "Drama", "Comédia").forEach { compose.waitFor(button(it)) }
        compose.onNodeWithText("2014 · 2h 49min · Aventura").assertExists()
        compose.onNodeWithText("Exploradores atravessam um buraco de minhoca.").assertExists()
        // A fresh entry starts on the categories; the grid does not take the focus for itself.
        compose.onNode(button("Todos os filmes")).assertIsFocused()
        tv.shot("movies-grid")
        // Down the first column past the three rows on screen: focus and details follow the D-pad.
        compose.onNode(button("Interestelar")).performSemanticsAction(SemanticsActions.RequestFocus)
        // The request above puts focus on Interestelar in the first cell, so three Down presses
        // land on Comédia 8 in the fourth row of that column. Its details carry the placeholder
        // synopsis that is shown when the list has none.
        repeat(3) { compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) } }
        tv.waitFocused("Comédia 8")
        compose.waitFor("Sinopse indisponível na lista.")
        // The Comédia entries fill two pages, and Próxima loads the second, where Comédia 55
        // appears.
        compose.onNodeWithText("Próxima").performClick()
        compose.waitFor("Página 2 de 2")
        compose.waitFor(button("Comédia 55"))

        compose.onNode(button("Drama")).performClick()
        compose.waitFor(button("Central do Brasil 1998"))
        compose.waitFor("1998")
        // The Drama entries fit on one page, so no page counter is drawn.
        compose.onNodeWithText("Página", substring = true).assertDoesNotExist()

        // The search field is the only node with a set-text action. After typing, focus stays in
        // the field and the grid holds only matches.
        compose.onNode(hasSetTextAction()).performTextInput("inter")
        compose.waitFor(button("Interestelar"))
        compose.onNode(hasSetTextAction()).assertIsFocused()
        compose.waitFor(button("Central do Brasil 1998"), present = false)
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.waitFor("Nenhum filme encontrado.")
        tv.shot("movies-search-empty")
    }

    @Test
    fun trailerPlaysMediaInTheAppAndOpensOtherLinksInAnotherApp() {
        tv.openMovies()
        compose.onNode(button("Drama")).performClick()
        compose.waitFor("Sinopse indisponível na lista.")
        compose.onNodeWithText("Assistir ao trailer").performClick()
        // Robolectric records the started intent instead of launching it.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://video.example/watch?v=1"), opened.data)
        // From here Robolectric starts only activities that resolve, and none is registered for
        // this address, so the second click must end in the no-app message.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Assistir ao trailer").performClick()
        compose.waitFor("O aparelho não tem um app para abrir este trailer.")

        compose.onNode(button("Ficção")).performClick()
        compose.waitFor("Exploradores atravessam um buraco de minhoca.")
        compose.onNodeWithText("Assistir ao trailer").performClick()
        // An HLS trailer opens in the app's player; this build has no HLS module, so it shows its error.
        compose.waitFor("Não foi possível reproduzir o vídeo.")
        // Back closes the player and returns to the grid.
        tv.pressBack()
        compose.waitFor(button("Interestelar"))
    }
}
