/*
 * Checks the M3U parser and downloader. parsePlaylist reads lines against the list's own address,
 * hands each channel to a callback and returns the list format. importPlaylist fetches an address
 * over HTTP and reports byte progress, and channelKind sorts addresses into kinds. Refusals
 * surface as PlaylistImportException, whose message is the text shown to the user; the parse and
 * refusal helpers collect either channels or that message.
 */
package com.example.alvoradatv

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.alvoradatv.ChannelKind.LIVE
import com.example.alvoradatv.ChannelKind.MOVIES
import com.example.alvoradatv.ChannelKind.SERIES
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stubs.FileServer

@RunWith(AndroidJUnit4::class)
class PlaylistImportTest {
    @get:Rule
    val temp = TemporaryFolder()
    /**
     * Relative entry addresses resolve against this list address.
     */
    private val source = URI("http://lists.example/u/main.m3u")

    private fun parse(vararg lines: String): List<PlaylistChannel> =
        mutableListOf<PlaylistChannel>().also { out -> parsePlaylist(lines.asSequence(), source) { out += it } }

    private fun refusal(vararg lines: String) =
        assertThrows(PlaylistImportException::class.java) { parse(*lines) }.message

    @Test
    fun theHeaderComesFirstAndSomeWebAddressMustFollow() {
        val notM3u = "O endereço respondeu, mas o conteúdo não é uma lista M3U."
        // No header, an entry before the header, or HTML before the header all count as not being
        // an M3U list.
        assertEquals(notM3u, refusal())
        assertEquals(notM3u, refusal("#EXTINF:-1,Jornal", "http://a.example/live/1.ts"))
        assertEquals(notM3u, refusal("<html>", "#EXTM3U", "http://a.example/live/1.ts"))
        // A header followed only by comments and addresses that are not HTTP gets its own refusal.
        assertEquals("Nenhum canal HTTP ou HTTPS foi encontrado.", refusal("#EXTM3U", "# nota", "rtmp://a.example/live/1"))
        // Blank lines, a byte-order mark, lower case and header attributes are all tolerated.
        val lines = arrayOf("", "\uFEFF#extm3u x-tvg-url=\"guia.xml\"", "#EXTINF:-1,Jornal", "http://a.example/live/1.ts")
        assertEquals(listOf("Jornal"), parse(*lines).map { it.name })
    }

    @Test
    fun extinfAttributesKeepQuotedCommasAndAddressesResolveAgainstTheList() {
        val (movie, live) = parse(
            "#EXTM3U",
            "#EXTINF:-1 tvg-id=\"matrix.br\" tvg-logo='../art/m.png' group-title=\"Filmes, Ação\" " +
                "year=\"1999\" rating=\"8,7\" plot=\"Neo, o escolhido\",Matrix, O Filme",
            "../movie/u/p/10.mp4",
            "#EXTINF:-1 group-title=Notícias year=\"2001\",Jornal",
            "//cdn.example/live/1.ts",
        )
        val details = MovieDetails(synopsis = "Neo, o escolhido", year = "1999", rating = "8,7")
        val matrix = PlaylistChannel(
            "Matrix, O Filme", "http://lists.example/movie/u/p/10.mp4", group = "Filmes, Ação",
            logoUrl = "http://lists.example/art/m.png", tvgId = "matrix.br", movieDetails = details,
        )
        assertEquals(matrix, movie)
        assertEquals(PlaylistChannel("Jornal", "http://cdn.example/live/1.ts", group = "Notícias"), live)
    }

    @Test
    fun extgrpFillsOnlyAMissingGroupAndNothingCarriesPastAnEntry() {
        // EXTGRP applies only where the EXTINF gave no group. The rtmp entry is dropped, and its
        // logo and name do not pass to the next address.
        val channels = parse(
            "#EXTM3U",
            "#EXTINF:-1,Sem grupo", "#EXTGRP:Esportes", "http://a.example/live/1.ts",
            "#EXTINF:-1 group-title=\"Cinema\",Com grupo", "#EXTGRP:Outro", "http://a.example/live/2.ts",
            "#EXTINF:-1 tvg-logo=\"http://a.example/l.png\",Perdido", "rtmp://a.example/live/3",
            "http://a.example/live/4.ts",
        )
        assertEquals(listOf("Esportes", "Cinema", ""), channels.map { it.group })
        // A bare address gets the name Canal 3 and no group.
        assertEquals(PlaylistChannel("Canal 3", "http://a.example/live/4.ts"), channels.last())
    }

    @Test
    fun anHlsBodyIsOneStreamAtTheListAddress() {
        val out = mutableListOf<PlaylistChannel>()
        // EXT-X tags mark an HLS media list, so its segments are not treated as channels.
        val format = parsePlaylist(sequenceOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXTINF:4,", "seg1.ts"), source) { out += it }
        assertEquals(PlaylistFormat(1, isHls = true), format)
        // The single channel is the list address itself, flagged as HLS.
        assertEquals(listOf(PlaylistChannel("Stream HLS", source.toString(), true)), out)
    }

    @Test
    fun kindsComeFromTheFirstPathSegment() {
        val urls = listOf(
            "http://h.example/live/u/p/1.ts", "http://h.example/movie/u/p/1.mp4", "http://h.example/series/u/p/1.mkv",
            "https://h.example/SERIES/x.mp4", "http://h.example/movies/x.mp4", "http://h.example", "not a uri ::",
        )
        // Only the first path segment counts, in any case. movies is not movie, and an address
        // with no path or one that cannot be parsed is live.
        assertEquals(listOf(LIVE, MOVIES, SERIES, SERIES, LIVE, LIVE, LIVE), urls.map(::channelKind))
    }

    @Test
    fun downloadReportsHttpErrorsAndCountsTheBytesRead() {
        val folder = temp.newFolder()
        val list = File(folder, "list.m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,Jornal\nhttp://a.example/live/1.ts\n") }
        FileServer(folder).use { server ->
            val missing = assertThrows(PlaylistImportException::class.java) { importPlaylist("${server.base}/none.m3u") {} }
            // Server errors carry the HTTP status.
            assertEquals("O servidor retornou HTTP 404.", missing.message)
            val progress = mutableListOf<Int?>()
            val summary = importPlaylist("${server.base}/list.m3u", { progress += it }) {}
            // The summary's byte count equals the file length, and progress starts at 0.
            assertEquals(PlaylistSummary(1, list.length()), summary)
            assertEquals(0, progress.first())
        }
        assertEquals("Informe uma URL completa em HTTP ou HTTPS.",
            assertThrows(PlaylistImportException::class.java) { importPlaylist("ftp://a.example/l.m3u") {} }.message)
    }
}
