package com.example.alvoradatv

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import stubs.FileServer
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** A 1080p TV screen at its usual density, as Robolectric qualifiers. */
const val TV_SCREEN = "w960dp-h540dp-land-xhdpi"

/**
 * Launches MainActivity as on a TV: driven by D-pad focus, never in touch mode. [before] runs in the
 * app's sandbox before the launch, e.g. to import a catalog the activity then restores. Compose's
 * default test dispatcher resumes an effect on the IO thread after withContext(Dispatchers.IO),
 * where the device resumes it on the main thread; a screen whose effects then touch layout (a list
 * scroll) takes a StandardTestDispatcher as [effectContext].
 */
@OptIn(ExperimentalTestApi::class)
class TvRule(effectContext: CoroutineContext = EmptyCoroutineContext, private val before: () -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>(effectContext)

    override fun apply(base: Statement, description: Description): Statement {
        val launch = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
                before()
                launch.evaluate()
            }
        }
    }
}

/** Imports [m3u] into the app's own catalog, served over plain http as a panel would send it. */
fun importCatalog(m3u: String): PlaylistSummary {
    val folder = Files.createTempDirectory("playlist").toFile()
    File(folder, "list.m3u").writeText(m3u)
    val cache = PlaylistCache(ApplicationProvider.getApplicationContext<Context>().noBackupFilesDir)
    return FileServer(folder).use { server ->
        runBlocking { cache.importFrom("${server.base}/list.m3u") {} }
    }
}

/** Waits until some node shows [text], or shows it as part of its text where [substring]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(30_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Draws what [activity] shows into a PNG file. */
fun saveScreen(activity: Activity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
