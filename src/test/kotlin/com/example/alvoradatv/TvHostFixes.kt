/*
 * Two things the Robolectric host does unlike a TV, mended on the test side only:
 * - RenameShadow: Robolectric leaves libcore's native calls empty, so Os.rename (the last step of
 *   PlaylistCache.write, which swaps the finished catalog in) does nothing and an import leaves no
 *   catalog. The shadow renames as the device does, atomically over the old file, and keeps
 *   Robolectric's own ShadowLinux (mkdir, stat, …). Use with @Config(shadows = [RenameShadow::class]).
 * - MainThreadTvRule: TvRule with Compose effects on a standard test dispatcher. The default
 *   unconfined one resumes an effect on the IO thread after withContext(Dispatchers.IO), where the
 *   device resumes it on the main thread; a list scroll made there (SeriesEpisodes' scrollToItem)
 *   then breaks layout ("performMeasureAndLayout called during measure layout").
 */
package com.example.alvoradatv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RenameShadow : ShadowLinux() {
    @Implementation
    fun rename(from: String, to: String) {
        Files.move(Paths.get(from), Paths.get(to), REPLACE_EXISTING, ATOMIC_MOVE)
    }
}

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class MainThreadTvRule(private val before: () -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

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
