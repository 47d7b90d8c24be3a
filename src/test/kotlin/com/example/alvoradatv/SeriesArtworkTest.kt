/*
 * Checks series artwork. SeriesArtworkIndex matches playlist titles to provider records by
 * normalised title and year. SeriesArtworkProvider is found from a playlist address or an episode
 * address, and fetches a catalog from a stub provider that serves series.json from a temp folder.
 * Adult covers are kept only for adult titles, both from the provider and from playlist logos
 * imported into PlaylistCache. The stub is closed after each test.
 */
package com.example.alvoradatv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SeriesProvider

@RunWith(AndroidJUnit4::class)
class SeriesArtworkTest {
    private val data = Files.createTempDirectory("provider").toFile()
    // A user of its own per test: the app keeps a provider's catalog for ten minutes by address and login.
    private val user = "ana${System.nanoTime()}"
    private val provider = SeriesProvider(data, user, "s3+cret", stubs.httpServer())

    @After
    fun close() = provider.close()

    /**
     * Each record gets a cover named coverN and no backdrop.
     */
    private fun art(id: Long, name: String, year: String?) = ProviderSeriesArt(id, name, year, "cover$id", null)

    @Test
    fun providerArtMatchesByTitleAndYearAndAnAmbiguousTitleGetsNone() {
        val index = SeriesArtworkIndex(
            listOf(art(1, "Dark", "2017"), art(2, "Dark", "1990"), art(3, "Élite", null), art(4, "Narcos", "2015")),
        )
        // The year in parentheses and the trailing quality tag are read from the title, so 2017
        // picks record 1.
        assertEquals(1L, index.forTitle("Dark (2017) - HD", null)?.id)
        assertEquals(2L, index.forTitle("Dark", "1990")?.id)
        // One title, two series and no year to tell them apart.
        assertNull(index.forTitle("Dark", null))
        // A year that matches neither Dark record gives no art.
        assertNull(index.forTitle("Dark", "2005"))
        // Accents and a quality tag don't count; a lone record without a year takes any year.
        assertEquals(3L, index.forTitle("Elite (2018) FHD", null)?.id)
        // Narcos has 2015, so a title year of 2020 rules it out.
        assertNull(index.forTitle("Narcos (2020)", null))
    }

    @Test
    fun adultArtIsUsedOnlyForAdultSeries() {
        // Friends has an adult cover file name but a clean backdrop, while Noite XXX is itself
        // adult.
        File(data, "series.json").writeText(
            """[{"series_id": 1, "name": "Friends", "cover": "/img/xxx-friends.jpg", "backdrop_path": ["/img/friends.jpg"]},
                {"series_id": 2, "name": "Noite XXX", "cover": "/img/xxx-noite.jpg"}]""",
        )
        val index = runBlocking { SeriesArtworkProvider.fromPlaylist(provider.playlistUrl)!!.catalog()!! }
        // The adult cover is dropped for Friends, but its backdrop is kept and prefixed with the
        // provider base.
        assertEquals(null to "${provider.base}/img/friends.jpg", index.forTitle("Friends", null)!!.let { it.cover to it.backdrop })
        assertEquals("${provider.base}/img/xxx-noite.jpg", index.forTitle("Noite XXX", null)!!.cover)

        // Playlist logos too: an adult file name is no cover for a clean series; a logo naming the title wins.
        importCatalog(
            "#EXTM3U\n" + listOf(
                "Drama" to "Friends S01E01" to "porn-friends.png", "Drama" to "Dark S01E01" to "episode.png",
                "Drama" to "Dark S01E02" to "dark-poster.png", "Adultos" to "Noite S01E01" to "noite-xxx.png",
            ).withIndex().joinToString("") { (id, row) ->
                "#EXTINF:-1 tvg-logo=\"http://img.example/${row.second}\" group-title=\"${row.first.first}\"," +
                    "${row.first.second}\nhttp://provider.example/series/u/p/$id.mp4\n"
            },
        )
        // Dark is listed with a generic episode logo and with one naming the title, and the latter
        // becomes its cover. Friends loses its adult logo, and Noite in Adultos keeps its own.
        val covers = PlaylistCache(ApplicationProvider.getApplicationContext<Context>().noBackupFilesDir)
            .seriesPage(null, "", 0).items.associate { it.cover.name to it.cover.logoUrl }
        assertEquals(
            mapOf("Friends" to null, "Dark" to "http://img.example/dark-poster.png", "Noite" to "http://img.example/noite-xxx.png"),
            covers,
        )
    }

    @Test
    fun theProviderIsFoundFromItsPlaylistAddressAndFromAnEpisodeAddress() {
        File(data, "series.json").writeText("""[{"series_id": 7, "name": "Dark", "cover": "/dark.jpg"}]""")
        val base = provider.base
        // Both address shapes carry the stub's login, so either finder reaches the catalog.
        listOf(provider.playlistUrl, "$base/series/$user/s3+cret/12.mp4").forEach { address ->
            val found = runBlocking { SeriesArtworkProvider.fromPlaylist(address) ?: SeriesArtworkProvider.fromEpisode(address) }
            assertEquals(address, 7L, runBlocking { found?.catalog() }?.forTitle("Dark", null)?.id)
        }
        // These differ from a usable address by their path, a missing password, a login in the
        // authority or the ftp scheme, and none of them yields a provider.
        listOf(
            "$base/list.m3u?username=ana&password=s3%2Bcret", "$base/get.php?username=ana",
            "http://ana:x@127.0.0.1/get.php?username=ana&password=x", "ftp://127.0.0.1/get.php?username=ana&password=x",
        ).forEach { assertNull(it, SeriesArtworkProvider.fromPlaylist(it)) }
        // Episode addresses are refused here for a movie segment, for no login after series, and
        // for series not being the first segment.
        listOf("$base/movie/$user/s3+cret/12.mp4", "$base/series/12.mp4", "$base/x/series/$user/12.mp4")
            .forEach { assertNull(it, SeriesArtworkProvider.fromEpisode(it)) }
        // Parsed but refused by the provider: no catalog.
        assertNotNull(SeriesArtworkProvider.fromEpisode("$base/series/$user/wrong/12.mp4"))
        assertNull(runBlocking { SeriesArtworkProvider.fromEpisode("$base/series/$user/wrong/12.mp4")!!.catalog() })
    }
}
