package com.example.humantechnology

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not part of `mvn test` (surefire excludes it): `mvn -q test -Dtest=AppLauncher` starts
 * the stand-in server, points the app at it, launches MainActivity under Robolectric, prints what
 * the screen shows and saves a PNG (-Dapp.screenshot=path to choose where).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInRule()).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        println("=== ${compose.activity.title} is showing ===")
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val out = File(System.getProperty("app.screenshot", "target/screenshots/app.png"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.absoluteFile.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${out.absolutePath} ===")
    }
}
