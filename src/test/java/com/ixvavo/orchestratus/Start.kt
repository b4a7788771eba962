package com.ixvavo.orchestratus

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`build/run start`), not a test of the suite: launches the real MainActivity under
 * Robolectric and writes what its first screen shows to target/start/ as texts and as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString() + "\n")
        File(out, "screen.png").outputStream().use {
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
