package com.selravel.visu

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Robolectric as the Android host. Starts the home-server stand-in, stores
 * settings whose local URL points at it, launches MainActivity, prints what the screen shows and
 * saves it as target/start/screen.png. Not part of the test run (surefire excludes StartApp*).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : MainScreenTestBase() {
    @Test fun start() {
        launch("default" to local())
        val webView = awaitPage()
        val js = finishPage(webView)
        idle(1000)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").absoluteFile.also { it.parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(
            """
            |== Visu started against the home-server stand-in at ${stub.url()}
            |== Texts on screen: ${texts()}
            |== WebView loaded: ${loadedUrl()}
            |== JS injected after the page loaded:
            |$js
            |== Screen saved: $png (${bitmap.width}x${bitmap.height})
            """.trimMargin()
        )
    }
}
