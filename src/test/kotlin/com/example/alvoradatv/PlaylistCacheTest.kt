/*
 * Checks PlaylistCache over Robolectric's noBackupFilesDir. It covers pages, per-kind counts and
 * groups in playlist order, literal search, series grouped by title with seasons and episodes, and
 * migration from a legacy playlist.json and from older database versions. Catalogs enter through
 * importCatalog or through files written straight into the folder. The cache getter builds a new
 * PlaylistCache on every use, so each check reads what was stored rather than state held in
 * memory.
 */
package com.example.alvoradatv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.file.Files
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlaylistCacheTest {
    private val directory get() = ApplicationProvider.getApplicationContext<Context>().noBackupFilesDir
    private val cache get() = PlaylistCache(directory)

    /**
     * Builds the header plus one EXTINF line and one address per triple, all under s.example.
     */
    private fun m3u(vararg entries: Triple<String, String, String>) = "#EXTM3U\n" +
        entries.joinToString("") { (group, name, path) -> "#EXTINF:-1 group-title=\"$group\",$name\nhttp://s.example/$path\n" }

    private fun names(page: CatalogPage) = page.items.map { it.name }

    @Test
    fun pagesKindsAndGroupsFollowThePlaylistOrder() {
        // Channels 1 to 70 are in Notícias and 71 to 120 in Esportes, so the groups hold 70 and
        // 50.
        val live = (1..120).map { Triple(if (it <= 70) "Notícias" else "Esportes", "Canal $it", "live/u/p/$it.ts") }
        importCatalog(m3u(*live.toTypedArray(), Triple("Filmes", "Matrix", "movie/u/p/1.mp4")))
        // The counts follow ChannelKind.entries: 120 live, 1 movie and no series.
        assertEquals(listOf(120, 1, 0), ChannelKind.entries.map(cache::count))
        // Pages hold 50 items: page 0 is channels 1 to 50, page 1 is 51 to 100, and page 2 holds
        // the last twenty.
        assertEquals((101..120).map { "Canal $it" }, cache.page(ChannelKind.LIVE, 2).map { it.name })
        assertEquals(listOf(ChannelGroup("Notícias", 70), ChannelGroup("Esportes", 50)), cache.groups(ChannelKind.LIVE))
        // A group filter restarts paging within that group, so its total is 50 and its first item
        // is Canal 71.
        val sports = cache.catalogPage(ChannelKind.LIVE, "Esportes", "", 0)
        assertEquals(50 to "Canal 71", sports.total to sports.items.first().name)
        val third = cache.catalogPage(ChannelKind.LIVE, null, "", 2)
        assertEquals(120 to (101..120).map { "Canal $it" }, third.total to names(third))
    }

    @Test
    fun searchMatchesPercentAndUnderscoreLiterallyInTitlesAndGroups() {
        // Each title or group has a near twin that % or _ would match if they acted as SQL
        // wildcards.
        importCatalog(m3u(
            Triple("Promo_1", "50% off", "movie/u/p/1.mp4"), Triple("PromoX1", "500 off", "movie/u/p/2.mp4"),
            Triple("PromoX1", "a_b", "movie/u/p/3.mp4"), Triple("PromoX1", "axb", "movie/u/p/4.mp4"),
        ))
        fun search(text: String) = names(cache.catalogPage(ChannelKind.MOVIES, null, text, 0))
        // 50% finds 50% off but not 500 off, and a_b does not find axb.
        assertEquals(listOf("50% off"), search("50%"))
        assertEquals(listOf("a_b"), search("a_b"))
        // Search trims spaces and ignores case.
        assertEquals(listOf("axb"), search(" AXB "))
        // Group names are searched too, and promo_ matches only Promo_1.
        assertEquals(listOf("50% off"), search("promo_"))
        assertEquals(listOf("a_b"), names(cache.catalogPage(ChannelKind.MOVIES, "PromoX1", "_", 0)))
    }

    @Test
    fun seriesEpisodesAreListedBySeriesSeasonAndEpisode() {
        // The episodes arrive out of order and in two numbering styles, S01E02 and 1x01.
        importCatalog(m3u(
            Triple("Suspense", "Dark S01E02", "series/u/p/2.mp4"), Triple("Suspense", "Dark S01E01", "series/u/p/1.mp4"),
            Triple("Suspense", "Dark S02E01", "series/u/p/3.mp4"), Triple("Comédia", "Chaves 1x01", "series/u/p/4.mp4"),
        ))
        val series = cache.seriesPage(null, "", 0)
        // Series keys are lower-case titles, listed in order of first appearance.
        assertEquals(2 to listOf("dark", "chaves"), series.total to series.items.map { it.key })
        val dark = series.items.first()
        assertEquals(listOf(1, 2), cache.seriesSeasons(dark))
        val (episodes, more) = cache.seriesEpisodes(dark, 1, 0)
        // Episodes are sorted by number, not by playlist order.
        assertEquals(listOf(1 to "Dark S01E01", 2 to "Dark S01E02"), episodes.map { it.number to it.channel.name })
        assertEquals(false, more)
    }

    @Test
    fun aLegacyPlaylistJsonBecomesACatalogAndABrokenOneIsReported() {
        val json = File(directory, "playlist.json")
        // Each legacy row holds a name, an address and an HLS flag.
        json.writeText("""[["Jornal","http://a.example/live/1.ts",false],["Matrix","http://a.example/movie/u/p/2.m3u8",true]]""")
        // The legacy file has no byte count, so the summary carries null. Kinds come from the
        // addresses, and no source address exists.
        assertEquals(PlaylistSummary(2, null), cache.summary())
        assertEquals(listOf(1, 1), listOf(ChannelKind.LIVE, ChannelKind.MOVIES).map(cache::count))
        assertNull(cache.sourceAddress())

        val other = PlaylistCache(File(directory, "other").apply { mkdirs() })
        // A flag that is not a boolean makes the whole file invalid, and no database is created
        // from it.
        File(directory, "other/playlist.json").writeText("""[["Jornal","http://a.example/live/1.ts","sim"]]""")
        val broken = assertThrows(PlaylistImportException::class.java) { other.summary() }
        assertEquals("A lista salva anteriormente está inválida.", broken.message)
        assertFalse(File(directory, "other/playlist.db").exists())
    }

    @Test
    fun olderCatalogSchemasAreUpgradedOrRebuilt() {
        // Version 1: no groups, logos, guide ids, movie details, series index or source address.
        oldCatalog(directory, 1, "('Jornal', 'http://a.example/live/1.ts', 0, 0, 1)", "('Dark S01E01', 'http://a.example/series/u/p/3.mp4', 0, 2, 1)")
        // The version 1 catalog keeps its count and the 99 bytes from details. Its missing groups
        // read as one empty group.
        assertEquals(PlaylistSummary(2, 99), cache.summary())
        assertEquals(listOf(ChannelGroup("", 1)), cache.groups(ChannelKind.LIVE))
        assertEquals(listOf("Jornal"), names(cache.catalogPage(ChannelKind.LIVE, null, "jor", 0)))
        assertEquals(listOf("dark"), cache.seriesPage(null, "", 0).items.map { it.key })
        assertNull(cache.sourceAddress())
        // Version 0: rebuilt from its rows, with kinds taken from the addresses again.
        val zero = File(directory, "zero").apply { mkdirs() }
        // Matrix is stored with kind 0 yet has a movie address, so the rebuild must move it to
        // MOVIES.
        oldCatalog(zero, 0, "('Matrix', 'http://a.example/movie/u/p/2.mp4', 0, 0, 1)", "('Jornal', 'http://a.example/live/1.ts', 0, 0, 2)")
        val rebuilt = PlaylistCache(zero)
        assertEquals(PlaylistSummary(2, 99), rebuilt.summary())
        assertEquals(listOf("Matrix"), rebuilt.page(ChannelKind.MOVIES, 0).map { it.name })
        assertEquals(listOf("Jornal"), rebuilt.page(ChannelKind.LIVE, 0).map { it.name })
        SQLiteDatabase.openDatabase(File(zero, "playlist.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            // The rebuilt file is at schema version 6.
            assertEquals(6, it.version)
        }
    }

    /**
     * Writes the old two-table schema with the given rows and a details row holding the row count
     * and 99 bytes, then sets the SQLite user version.
     */
    private fun oldCatalog(folder: File, version: Int, vararg rows: String) =
        SQLiteDatabase.openOrCreateDatabase(File(folder, "playlist.db"), null).use { database ->
            database.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, title TEXT NOT NULL, url TEXT NOT NULL, hls INTEGER NOT NULL, kind INTEGER NOT NULL, position INTEGER NOT NULL)")
            database.execSQL("CREATE UNIQUE INDEX channel_position ON channels(kind, position)")
            database.execSQL("CREATE TABLE details (total INTEGER NOT NULL, bytes INTEGER)")
            database.execSQL("INSERT INTO channels (title, url, hls, kind, position) VALUES ${rows.joinToString()}")
            database.execSQL("INSERT INTO details VALUES (${rows.size}, 99)")
            database.version = version
        }
}
