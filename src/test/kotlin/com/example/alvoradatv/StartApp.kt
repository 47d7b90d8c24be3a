/*
 * The app's start on this machine: Robolectric (the host here) creates MainActivity as a TV would,
 * and what the screen then shows is saved to target/screens/start.png. Run by the README's start
 * command; not part of the test run.
 */
package com.example.alvoradatv

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV_SCREEN)
class StartApp {
    @get:Rule
    val tv = TvRule()

    @Test
    fun start() {
        tv.compose.waitForIdle()
        val file = File("target/screens/start.png")
        saveScreen(tv.compose.activity, file)
        println("screen saved: ${file.absolutePath}")
    }
}
