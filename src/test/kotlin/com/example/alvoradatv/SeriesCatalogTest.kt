/*
 * Tests the series side of the catalog: how a title splits into series, season and episode, how
 * imported episodes group into paged series listings, and how seasons and episodes are ordered and
 * paged. Each test builds its data with catalog(), which first imports an M3U through
 * importCatalog and only then opens a PlaylistCache over the same no-backup files folder. The
 * queries therefore run against what the import stored there.
 */
package com.example.alvoradatv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SeriesCatalogTest {
    /** Imports series episodes, given as group to title, into the app's catalog and returns it. */
    private fun catalog(vararg episodes: Pair<String, String>): PlaylistCache {
        // Each episode's list index becomes its stream id (…/0.mp4, …/1.mp4), so every entry has
        // its own URL.
        importCatalog("#EXTM3U\n" + episodes.withIndex().joinToString("") { (id, episode) ->
            "#EXTINF:-1 group-title=\"${episode.first}\",${episode.second}\nhttp://provider.example/series/u/p/$id.mp4\n"
        })
        return PlaylistCache(ApplicationProvider.getApplicationContext<Context>().noBackupFilesDir)
    }

    @Test
    fun titlesSplitIntoSeriesSeasonAndEpisodeForEveryMarker() {
        // A season of -1 means the title carried no season marker, and an episode of null means it
        // carried no episode marker. The title is passed as the assertion message, so a failure
        // names its case.
        mapOf(
            "Dark S01E02" to EpisodeNumber("Dark", 1, 2),
            "Dark s2.e10" to EpisodeNumber("Dark", 2, 10),
            "Dark S03 EP 4" to EpisodeNumber("Dark", 3, 4),
            "Dark - 1x07" to EpisodeNumber("Dark", 1, 7),
            "Dark T2E3" to EpisodeNumber("Dark", 2, 3),
            "La Casa | T3 E04" to EpisodeNumber("La Casa", 3, 4),
            "Dark Temporada 2 Episódio 3" to EpisodeNumber("Dark", 2, 3),
            "Dark | EP 12" to EpisodeNumber("Dark", -1, 12),
            "Dark Episódio 5" to EpisodeNumber("Dark", -1, 5),
            "Dark E7" to EpisodeNumber("Dark", -1, 7),
            // A marker alone keeps the whole title as the series name.
            "S01E01" to EpisodeNumber("S01E01", 1, 1),
            // No marker: the whole title, no season, no episode; a resolution is not a marker.
            "Dark" to EpisodeNumber("Dark", -1, null),
            "Dark 1920x1080" to EpisodeNumber("Dark 1920x1080", -1, null),
        ).forEach { (title, expected) -> assertEquals(title, expected, splitEpisode(title)) }
    }

    @Test
    fun episodesGroupIntoSeriesByGroupAndTitleFiftyToAPageAdultGroupsLast() {
        // The case-differing "DARK S01E02" joins Drama's Dark. That gives Hot, Drama Dark, Show 1
        // to 50 and Kids Dark, so 1+1+50+1 = 53 series.
        val cache = catalog(
            "Adultos XXX" to "Hot S01E01",
            "Drama" to "Dark S01E01",
            *Array(50) { "Drama" to "Show ${it + 1} S01E01" },
            "Drama" to "DARK S01E02",
            "Kids" to "Dark S01E01",
        )
        // Page 0 holds 50 series, so page 1 gets the remaining 3 of the 53.
        val first = cache.seriesPage(null, "", 0)
        assertEquals(53, first.total)
        assertEquals(50, first.items.size)
        // The cover keeps the spelling "Dark", not "DARK".
        assertEquals("Drama" to "Dark", first.items.first().let { it.group to it.cover.name })
        // The same title in another group is another series; adult groups come after all others.
        assertEquals(
            listOf("Drama" to "Show 50", "Kids" to "Dark", "Adultos XXX" to "Hot"),
            cache.seriesPage(null, "", 1).items.map { it.group to it.cover.name },
        )
        // Category and search narrow the listing; LIKE wildcards in a search match only themselves.
        assertEquals(listOf("Dark"), cache.seriesPage("Drama", "ar", 0).items.map { it.cover.name })
        // As a LIKE wildcard "%" would match every series, so a total of 0 shows it is matched
        // literally.
        assertEquals(0, cache.seriesPage(null, "%", 0).total)
    }

    @Test
    fun seasonsRunInOrderWithTheUnknownSeasonLastAndEpisodesPageByFifty() {
        // Seasons arrive out of order, and the 51 season-3 episodes arrive descending (E51 down to
        // E1), so sorted pages show the ordering is done by the query.
        val cache = catalog(
            "Drama" to "Lost S02E01", "Drama" to "Lost E9", "Drama" to "Lost S10E01",
            "Drama" to "Lost S01E02", "Drama" to "Lost S01E01",
            *Array(51) { "Drama" to "Lost S03E${51 - it}" },
        )
        val lost = cache.seriesPage(null, "", 0).items.single()
        // Seasons sort numerically, so 10 follows 3, and the unknown season -1 comes last.
        assertEquals(listOf(1, 2, 3, 10, -1), cache.seriesSeasons(lost))
        assertEquals(listOf(1, 2), cache.seriesEpisodes(lost, 1, 0).first.map { it.number })
        // The episode without a season lands in season -1 and keeps its full title as the channel
        // name.
        assertEquals("Lost E9" to 9, cache.seriesEpisodes(lost, -1, 0).first.single().let { it.channel.name to it.number })
        // The pair holds the page and whether another page follows. 51 episodes give 50 plus true,
        // and then page 1 holds episode 51 with false.
        val (page, more) = cache.seriesEpisodes(lost, 3, 0)
        assertEquals((1..50).toList() to true, page.map { it.number } to more)
        assertEquals(listOf(51) to false, cache.seriesEpisodes(lost, 3, 1).let { (rest, next) -> rest.map { it.number } to next })
    }
}
