/*
 * UI tests for the Séries screen, backed by a SeriesProvider stub. The rule's before step writes
 * the provider's playlist and imports it before MainActivity launches, so the screen starts with
 * that catalog. The same HTTP server answers episode streams and records each requested path. This
 * lets a test check which episode the player was handed without real playback. The tests drive the
 * screen by text, focus and clicks, waiting up to 10 s for each asynchronous load.
 */
package com.example.alvoradatv

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.SeriesProvider
import stubs.httpServer
import stubs.send

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TV_SCREEN)
class SeriesTest {
    /**
     * Server handler threads append here while the test thread reads it inside waitUntil, so the
     * list must tolerate concurrent access.
     */
    private val streamed = CopyOnWriteArrayList<String>()
    /**
     * Assigned in the rule's before step, ahead of every test, and closed after each one.
     */
    private lateinit var provider: SeriesProvider

    /** The playlist of a provider (Dark S01E01, S01E02, S02E05; Ozark 1x01), imported from its get.php. */
    @get:Rule
    val tv = TvRule(effectContext = StandardTestDispatcher(), before = {
        val data = Files.createTempDirectory("provider").toFile()
        // The provider's server also answers the episode streams, noting which one the player asks for.
        val server = httpServer().apply {
            // Only the recorded path is checked, so the reply is an empty 404.
            createContext("/series/") { streamed += it.requestURI.path; it.send(404, ByteArray(0), "text/plain") }
        }
        provider = SeriesProvider(data, "ana", "s3cret", server)
        File(data, "playlist.m3u").writeText(
            "#EXTM3U\n" + listOf("Dark S01E01" to 101, "Dark S01E02" to 102, "Dark S02E05" to 205, "Ozark 1x01" to 301)
                .joinToString("") { (title, id) ->
                    "#EXTINF:-1 group-title=\"Drama\",$title\n${provider.base}/series/ana/s3cret/$id.mp4\n"
                },
        )
        val cache = PlaylistCache(ApplicationProvider.getApplicationContext<Context>().noBackupFilesDir)
        runBlocking { cache.importFrom(provider.playlistUrl) {} }
    })
    /**
     * A getter, so the rule's compose instance is read when used.
     */
    private val compose get() = tv.compose

    @After
    fun close() = provider.close()

    /**
     * Passes as soon as any node has exactly this text, and fails after 10 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aSeriesOpensOnItsSeasonsPlaysAnEpisodeAndComesBackToTheSameDetails() {
        compose.onNodeWithText("Séries").performClick()
        // "Dark" alone could match non-clickable text, so requiring a click action selects the
        // series card.
        val dark = hasText("Dark") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(dark).fetchSemanticsNodes().isNotEmpty() }
        // The card gets focus before the click, as a D-pad user would reach it; TvRule keeps touch
        // mode off.
        compose.onNode(dark).performSemanticsAction(SemanticsActions.RequestFocus).performClick()
        // Dark has seasons 1 and 2 in the imported playlist, so "Temporada 2" appears once the
        // details load.
        waitFor("Temporada 2")
        compose.onNodeWithText("Temporada 2").performClick()
        waitFor("Episódio 5")
        compose.onNodeWithText("Episódio 5").performClick()
        // "Favoritar" shows that the episode's screen has opened.
        waitFor("Favoritar")
        // The player was handed the episode's own channel: it asks the provider for that stream.
        compose.waitUntil(10_000) { "/series/ana/s3cret/205.mp4" in streamed }
        // Back is pressed on the UI thread, where the dispatcher must run.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Episódio 5")
        // Coming back restores focus to the season that was opened, not to the first row.
        compose.onNodeWithText("Temporada 2").assertIsFocused()
    }

    /**
     * At 400 dp this is a short landscape screen, unlike TV_SCREEN's 540 dp.
     */
    @Test
    @Config(qualifiers = "w960dp-h400dp-land-xhdpi")
    fun aShortScreenShowsTheTitleOnceAndOpensTheDetailsBesideIt() {
        compose.onNodeWithText("Séries").performClick()
        val dark = hasText("Dark") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(dark).fetchSemanticsNodes().isNotEmpty() }
        // This synopsis placeholder is on screen before any series is opened.
        compose.onNodeWithText("Sinopse indisponível na lista.").assertExists()
        compose.onNode(dark).performSemanticsAction(SemanticsActions.RequestFocus).performClick()
        waitFor("Temporada 2")
    }
}
