/*
 * Support for the movie, player and favourite tests: a catalog of movies served with small media files
 * made here, a clock that moves while waiting (Robolectric's clock stands still otherwise, and ExoPlayer's
 * playback thread waits on it).
 */
package com.example.alvoradatv

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.shadows.ShadowSystemClock
import stubs.FileServer

/** Waits until a node matches [matcher] (or none does) while the device clock moves on, 100 ms a look. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) = waitUntil(10_000) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
}

fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitFor(hasText(text), present)

/** A poster, category or row button (the synopsis repeats a title, but is no button). */
fun button(text: String) = hasText(text) and hasClickAction()

fun TvRule.waitFocused(text: String) = compose.waitFor(button(text) and isFocused())

/** Opens "Filmes" once the restored catalog has enabled the rail. */
fun TvRule.openMovies() {
    compose.waitFor(hasText("Filmes") and isEnabled())
    compose.onNodeWithText("Filmes").performClick()
    compose.waitFor("Página 1 de 2")
    // Lets the first page and the screen's focus settle.
    repeat(5) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); compose.waitForIdle() }
}

fun TvRule.pressBack() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

/** Saves the screen to the folder named by -Dscreens (with -Drobolectric.graphicsMode=NATIVE). */
fun TvRule.shot(name: String) = System.getProperty("screens")?.let {
    compose.waitForIdle()
    saveScreen(compose.activity, File(it, "$name.png"))
}

/**
 * Movies served by a local file server: "Interestelar" (with details and an HLS trailer) plays a
 * 30 s Matroska file with one audio track and Portuguese/English subtitles, "Central do Brasil 1998"
 * is not a video, and 55 comedies fill a second page. "Canal Um" is a live channel, not a movie.
 */
class MovieCatalog : AutoCloseable {
    private val root = Files.createTempDirectory("media").toFile()
    private val server = FileServer(root)

    fun import(): PlaylistSummary {
        val base = server.base
        File(root, "movie").mkdirs()
        File(root, "movie/10.mkv").writeBytes(matroska(30))
        File(root, "movie/11.mp4").writeText("not a video")
        File(root, "trailer.m3u8").writeText("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nmissing.ts\n#EXT-X-ENDLIST\n")
        return importCatalog(buildString {
            append("#EXTM3U\n#EXTINF:-1 group-title=\"Notícias\",Canal Um\n$base/live/1.ts\n")
            append("#EXTINF:-1 group-title=\"Ficção\" year=\"2014\" duration=\"2h 49min\" genre=\"Aventura\" rating=\"8.6\" ")
            append("plot=\"Exploradores atravessam um buraco de minhoca.\" trailer=\"$base/trailer.m3u8\",Interestelar\n$base/movie/10.mkv\n")
            append("#EXTINF:-1 group-title=\"Drama\" trailer=\"https://video.example/watch?v=1\",Central do Brasil 1998\n$base/movie/11.mp4\n")
            for (i in 1..55) append("#EXTINF:-1 group-title=\"Comédia\",Comédia $i\n$base/movie/${100 + i}.mp4\n")
        })
    }

    /** Puts a playable file where "Central do Brasil 1998" had none. */
    fun repair() = File(root, "movie/11.mp4").writeBytes(matroska(30))

    override fun close() = server.close()
}

/** What the movie, player and favourite tests share: the app launched on a freshly imported [MovieCatalog]. */
abstract class MovieCatalogTest {
    protected val catalog = MovieCatalog()

    @get:Rule
    val tv = TvRule { catalog.import() }
    protected val compose get() = tv.compose

    @After
    fun close() = catalog.close()

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()
}

/** A Matroska element: id, an 8-byte size and the body (bytes, text, a one-byte number or a float). */
private fun element(id: Long, vararg body: Any): ByteArray {
    val out = ByteArrayOutputStream()
    for (part in body) out.write(when (part) {
        is ByteArray -> part
        is String -> part.toByteArray()
        is Double -> ByteBuffer.allocate(8).putDouble(part).array()
        else -> byteArrayOf((part as Int).toByte())
    })
    val idBytes = (3 downTo 0).map { (id shr 8 * it).toByte() }.dropWhile { it == 0.toByte() }.toByteArray()
    return idBytes + ByteBuffer.allocate(8).putLong(out.size().toLong() or (1L shl 56)).array() + out.toByteArray()
}

private fun block(track: Int, data: ByteArray) = byteArrayOf((0x80 or track).toByte(), 0, 0, 0x80.toByte()) + data

private fun subtitleTrack(number: Int, language: String, text: String, ms: Int) = element(0xAE,
    element(0xD7, number), element(0x73C5, number), element(0x83, 0x11), element(0x86, "S_TEXT/UTF8"),
    element(0x22B59C, language)) to element(0xA0, element(0xA1, block(number, text.toByteArray())),
    element(0x9B, byteArrayOf((ms shr 8).toByte(), ms.toByte())))

/** [seconds] long, with a cue index so it can be sought; its audio is 0.2 s of 16-bit PCM silence. */
fun matroska(seconds: Int): ByteArray {
    val info = element(0x1549A966, element(0x2AD7B1, byteArrayOf(0x0F, 0x42, 0x40)), element(0x4489, seconds * 1000.0))
    val (portuguese, olá) = subtitleTrack(2, "por", "Olá", seconds * 1000)
    val (english, hello) = subtitleTrack(3, "eng", "Hello", seconds * 1000)
    val tracks = element(0x1654AE6B, element(0xAE, element(0xD7, 1), element(0x73C5, 1), element(0x83, 2),
        element(0x86, "A_PCM/INT/LIT"), element(0xE1, element(0xB5, 8000.0), element(0x9F, 1), element(0x6264, 16))),
        portuguese, english)
    fun cues(clusterAt: Int) = element(0x1C53BB6B, element(0xBB, element(0xB3, 0),
        element(0xB7, element(0xF7, 1), element(0xF1, ByteBuffer.allocate(4).putInt(clusterAt).array()))))
    val cluster = element(0x1F43B675, element(0xE7, 0), element(0xA3, block(1, ByteArray(3200))), olá, hello)
    return element(0x1A45DFA3, element(0x4282, "matroska"), element(0x4287, 4), element(0x4285, 2)) +
        element(0x18538067, info, tracks, cues(info.size + tracks.size + cues(0).size), cluster)
}
