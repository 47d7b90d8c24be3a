package com.example.alvoradatv

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class FavoritesTest : MovieCatalogTest() {
    @Test
    fun favouriteFromThePlayerIsListedAfterARelaunchPlaysAndIsRemoved() {
        tv.openMovies()
        click("Favoritos")
        compose.waitFor("Abra um canal, filme ou série e selecione Favoritar.")
        click("Filmes")
        compose.waitFor(button("Interestelar"))
        compose.onNode(button("Interestelar")).performClick()
        click("Favoritar")
        compose.waitFor("Remover favorito")
        click("Voltar")

        compose.activityRule.scenario.recreate()
        compose.waitFor(hasText("Favoritos") and isEnabled())
        click("Favoritos")
        compose.waitFor(button("Interestelar"))
        tv.shot("favorites-list")
        compose.onNode(button("Interestelar")).performClick()
        compose.waitFor("Remover favorito")
        click("Voltar")
        tv.waitFocused("Interestelar")
        compose.onNode(button("Interestelar")).performClick()
        click("Remover favorito")
        compose.waitFor("Favoritar")
        click("Voltar")
        compose.waitFor("Abra um canal, filme ou série e selecione Favoritar.")
    }

    @Test
    fun favouritesArePagedByFiftyAndAPagePastTheEndStepsBackWhileOtherSectionsComeFromTheCatalog() {
        val favorites = (1..101).map { PlaylistChannel("Canal $it", "http://tv.example/live/$it.ts") }
        val cache = PlaylistCache(compose.activity.noBackupFilesDir)
        fun load(list: List<PlaylistChannel>, page: Int, section: TvSection = TvSection.FAVORITES): Triple<Int, List<String>, Int?> {
            var total = -1; var names = emptyList<String>(); var clamped: Int? = null
            runBlocking {
                loadChannelPage(section, list, cache, page, { total = it }, { names = it.map { c -> c.name } },
                    { error(it) }) { clamped = it }
            }
            return Triple(total, names, clamped)
        }
        assertEquals(Triple(101, (51..100).map { "Canal $it" }, null), load(favorites, 1))
        assertEquals(Triple(101, listOf("Canal 101"), null), load(favorites, 2))
        // The last favourite of page 3 was removed: the list steps back to page 2.
        assertEquals(Triple(100, (51..100).map { "Canal $it" }, 1), load(favorites.take(100), 2))
        assertEquals(Triple(0, emptyList<String>(), null), load(emptyList(), 0))
        assertEquals(Triple(1, listOf("Canal Um"), null), load(favorites, 0, TvSection.LIVE))
    }

    @Test
    fun toggleSavesTheListAndKeepsItWhenTheSaveFails() {
        val channel = PlaylistChannel("Interestelar", "http://tv.example/movie/10.mkv")
        val folder = Files.createTempDirectory("favorites").toFile()
        val store = FavoriteStore(File(folder, "favorites.json"))
        val favorites = mutableStateOf(emptyList<PlaylistChannel>())
        val busy = mutableStateOf(true)
        runBlocking { toggleFavorite(false, channel, compose.activity, favorites, store, busy) }
        assertEquals(listOf(channel), favorites.value)
        assertEquals(listOf(channel), FavoriteStore(File(folder, "favorites.json")).read())
        assertFalse(busy.value)

        val blocked = FavoriteStore(File(File(folder, "favorites.json"), "favorites.json"))
        busy.value = true
        runBlocking { toggleFavorite(true, channel, compose.activity, favorites, blocked, busy) }
        assertEquals(listOf(channel), favorites.value)
        assertEquals("Não foi possível salvar o favorito.", ShadowToast.getTextOfLatestToast())
        assertFalse(busy.value)

        runBlocking { toggleFavorite(true, channel, compose.activity, favorites, store, busy) }
        assertEquals(emptyList<PlaylistChannel>(), favorites.value)
        assertEquals(emptyList<PlaylistChannel>(), FavoriteStore(File(folder, "favorites.json")).read())
    }
}
