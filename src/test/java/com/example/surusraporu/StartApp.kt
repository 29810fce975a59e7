/*
 * Native graphics mode gives the views real drawing, so view.draw fills the bitmap with actual
 * pixels, and the qualifiers fix the window at 411 by 891 dp. Granting fine location before launch
 * lets App start its service and enable the start button, as on a phone where location is allowed.
 */
package com.example.surusraporu

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on this machine: Robolectric launches MainActivity with location granted, prints
 * what the screen shows and saves it as target/screen.png. Not a test; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    // Effects run on the main thread, as on a phone, so the database's answers reach the screen.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    @Test
    fun start() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The text " sürüş · " appears only in the summary line, which shows after the summary
        // query's first answer, so the dump and the picture hold loaded data.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(" sürüş · ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            println(compose.onRoot().printToString())
            scenario.onActivity {
                val view = it.window.decorView
                // The bitmap matches the decor view's size, so the whole window is captured.
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(screen))
                // The path is relative to the working directory, and PNG is lossless, so the
                // quality value has no effect.
                File("target/screen.png").outputStream().use { out -> screen.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
        }
    }
}
